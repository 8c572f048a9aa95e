/*
 * Shows the returned breakPercent in its field. It then shows the expected break cash per vehicle,
 * computed from the text captured at construction and divided by the transports' trainNumber.
 */
package com.company.transport.publish

import com.company.core.util.getString
import com.company.core.util.int_
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject

internal class BreakPercentCallback(private val step: SourcePublishStep3, private val text: String?) : Function1<JsonObject, Unit> {
    override fun invoke(data: JsonObject) {
        // This is the divisor below; when text is null or empty, the numerator is 0.0.
        val carCount=int_(step.viewModel.transports, "trainNumber")
        // The raw breakPercent string from data is displayed as is.
        step.item_breakPercent.setContent(getString(data,"breakPercent"), false)
        // Expected break cash per vehicle
        step.item_expectBreakCash.setContentVisible(DoubleUtils.divide(if(text.isNullOrEmpty()) 0.0.toString() else text.toDouble().toString(),carCount.toString(), 2), "元")

    }
}
