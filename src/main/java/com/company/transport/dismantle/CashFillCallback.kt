/*
 * Copies bespokeCash and breakCash from a JSON reply into their labels, each only when its type
 * select holds "2" and both its percent label and the line price label are filled. It then reruns
 * the form check.
 */
package com.company.transport.dismantle

import com.company.core.component.FormLabel
import com.company.core.component.FormSelect
import com.company.core.component.value
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class CashFillCallback(private val activity: DismantleActivity) : Function1<JsonObject, Unit> {
    override fun invoke(it: JsonObject) {
        // When this condition fails, the label keeps whatever it already showed rather than taking
        // the reply's value.
        if (activity.findViewById<FormSelect>(R.id.item_bespokeType).value == "2"
            && activity.findViewById<FormLabel>(R.id.item_bespokePercent).value.isNotEmpty()
            && activity.findViewById<FormLabel>(R.id.item_linePrice).value.isNotEmpty()
        ) {
            activity.findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent(it.getString("bespokeCash"), false)
        }
        // The same rule applies to the break cash label, using the break type select and the break
        // percent label.
        if (activity.findViewById<FormSelect>(R.id.item_breakType).value == "2"
            && activity.findViewById<FormLabel>(R.id.item_breakPercent).value.isNotEmpty()
            && activity.findViewById<FormLabel>(R.id.item_linePrice).value.isNotEmpty()
        ) {
            activity.findViewById<FormLabel>(R.id.item_breakCash_2).setContent(it.getString("breakCash"), false)
        }
        activity.onCheck()
        activity.onCheck()
    }
}
