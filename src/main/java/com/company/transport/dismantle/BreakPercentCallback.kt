/*
 * Shows breakPercent from a JSON reply and sets or clears the error on the break cash label.
 */
package com.company.transport.dismantle

import com.company.core.component.FormLabel
import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class BreakPercentCallback(private val activity: DismantleActivity, private val input: String) :
    Function1<JsonObject, Unit> {
    override fun invoke(it: JsonObject) {
        activity.findViewById<FormLabel>(R.id.item_breakPercent).setContent(it.getString("breakPercent"), false)
        val percent = it.getDouble("breakPercent")
        val line = it.getDouble("breakCash")
        // The error shows when the typed input, read as a double, is below the reply's breakCash
        // or the percent is over 50; for example, input 300 with breakCash 200 and percent 20
        // clears the error.
        if (input.toDouble() < line || percent > 50) {
            activity.findViewById<FormLabel>(R.id.item_breakCash_2).showError("保证金比例需在1%~50%之间")
        } else {
            activity.findViewById<FormLabel>(R.id.item_breakCash_2).hideError()
            // Unlike the bespoke percent path, checkCash runs only when no error is shown.
            activity.checkCash()
        }
    }
}
