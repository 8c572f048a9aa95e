/*
 * Shows bespokePercent from a JSON reply and sets or clears the error on the bespoke cash label,
 * then reruns the activity's cash check.
 */
package com.company.transport.dismantle

import com.company.core.component.FormLabel
import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class BespokePercentCallback(private val activity: DismantleActivity, private val input: String) :
    (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        activity.findViewById<FormLabel>(R.id.item_bespokePercent).setContent(it.getString("bespokePercent"), false)
        val percent = it.getDouble("bespokePercent")
        val line = it.getDouble("bespokeCash")
        // The error shows when the typed input, read as a double, is below the reply's bespokeCash
        // or the percent is over 10; for example, input 80 with bespokeCash 100 errors, and input
        // that is not a number throws.
        if (input.toDouble() < line || percent > 10) {
            activity.findViewById<FormLabel>(R.id.item_bespokeCash_2).showError("预约金比例需在1%~10%之间")
        } else {
            activity.findViewById<FormLabel>(R.id.item_bespokeCash_2).hideError()
        }
        activity.checkCash()
    }
}
