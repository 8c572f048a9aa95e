/*
 * Fills both deposit fields from one data object. bespokeCash and breakCash each have their raw
 * text shown and a per-vehicle share computed against the same vehicle count.
 */
package com.company.transport.publish

import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.core.util.int_
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject

internal class CashFillCallback(private val step: SourcePublishStep3): Function1<JsonObject, Unit> {
    override fun invoke(data: JsonObject) {
        val cash=getDouble(data,"bespokeCash")
        // The count is read once and shared by both divisions below.
        val carCount=int_(step.viewModel.transports, "trainNumber")
        step.item_bespokeCash.setContent(getString(data,"bespokeCash"), false)
        step.item_expectBespokeCash.setContentVisible(DoubleUtils.divide(cash.toString(),carCount.toString(), 2), "元")
        // The same steps are repeated for breakCash; for example, 500 over 2 vehicles shows 250.
        val breakCash=getDouble(data,"breakCash")
        step.item_breakCash.setContent(getString(data,"breakCash"), false)
        step.item_expectBreakCash.setContentVisible(DoubleUtils.divide(breakCash.toString(),carCount.toString(), 2), "元")

    }
}
