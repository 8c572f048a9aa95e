/*
 * Applies a returned breakCash value to step 3. The raw text goes into the break-cash field, and
 * the per-vehicle share goes into the expected break-cash field.
 */
package com.company.transport.publish

import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.core.util.int_
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject

internal class BreakCashCallback(private val step: SourcePublishStep3): Function1<JsonObject, Unit> {
    override fun invoke(data: JsonObject) {
        val cash=getDouble(data,"breakCash")
        // The vehicle count is the transports' trainNumber and is used as the divisor below.
        val carCount=int_(step.viewModel.transports, "trainNumber")
        step.item_breakCash.setContent(getString(data,"breakCash"), false)
        // The numeric cash is divided by carCount with 2 passed to DoubleUtils.divide; for
        // example, 500 over 2 vehicles gives 250, shown in 元.
        step.item_expectBreakCash.setContentVisible(DoubleUtils.divide(cash.toString(),carCount.toString(), 2), "元")

    }
}
