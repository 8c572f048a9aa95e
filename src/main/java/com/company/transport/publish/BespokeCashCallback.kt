/*
 * Applies a returned bespokeCash value to step 3 of source publishing. The raw text goes into the
 * cash field, and the per-vehicle share goes into the expected-cash field.
 */
package com.company.transport.publish

import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.core.util.int_
import com.company.transport.util.DoubleUtils
import com.google.gson.JsonObject

internal class BespokeCashCallback(private val step: SourcePublishStep3): Function1<JsonObject, Unit> {
    override fun invoke(data: JsonObject) {
        val cash=getDouble(data,"bespokeCash")
        // The vehicle count is the trainNumber of the view model's transports and is the divisor
        // below.
        val carCount=int_(step.viewModel.transports, "trainNumber")
        step.item_bespokeCash.setContent(getString(data,"bespokeCash"), false)
        // The numeric cash is divided by carCount through DoubleUtils.divide with 2 as its third
        // argument; for example, 300 over 3 vehicles gives 100, shown with the 元 unit.
        step.item_expectBespokeCash.setContentVisible(DoubleUtils.divide(cash.toString(),carCount.toString(), 2), "元")

    }
}
