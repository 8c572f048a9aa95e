/*
 * Shows the expected bespoke cash per vehicle. It divides the text captured at construction by the
 * transports' trainNumber.
 */
package com.company.transport.publish

import com.company.core.util.int_
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject

internal class BespokePercentCallback(private val step: SourcePublishStep3, private val text: String?) : Function1<JsonObject, Unit> {
    override fun invoke(data: JsonObject) {
        val carCount=int_(step.viewModel.transports, "trainNumber")
        // Expected bespoke cash per vehicle
        step.item_expectBespokeCash.setContentVisible(DoubleUtils.divide(if(text.isNullOrEmpty()) 0.0.toString() else text.toDouble().toString(),carCount.toString(), 2), "元")

    }
}
