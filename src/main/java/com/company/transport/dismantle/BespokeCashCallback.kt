/*
 * Handles a JSON reply carrying bespokeCash: stores it as break info in the view model, shows it
 * in its label, then reruns the activity's cash check and form check.
 */
package com.company.transport.dismantle

import com.company.core.component.FormLabel
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class BespokeCashCallback(private val activity: DismantleActivity) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        val cash = it.getString("bespokeCash")
        activity.viewModel.setBreakInfo("bespokeCash", cash)
        activity.findViewById<FormLabel>(R.id.item_bespokeCash_2).setContent(cash, false)
        activity.checkCash()
        activity.onCheck()
    }
}
