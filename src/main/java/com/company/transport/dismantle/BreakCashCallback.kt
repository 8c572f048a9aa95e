/*
 * Handles a JSON reply carrying breakCash: stores it as break info in the view model, shows it in
 * its label and reruns the form check, but not the cash check.
 */
package com.company.transport.dismantle

import com.company.core.component.FormLabel
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonObject

class BreakCashCallback(private val activity: DismantleActivity) : Function1<JsonObject, Unit> {
    override fun invoke(it: JsonObject) {
        val cash = it.getString("breakCash")
        activity.viewModel.setBreakInfo("breakCash", cash)
        activity.findViewById<FormLabel>(R.id.item_breakCash_2).setContent(it.getString("breakCash"), false)
        activity.onCheck()
    }
}
