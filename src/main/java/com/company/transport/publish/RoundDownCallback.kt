/*
 * Records a chosen roundDown option in the view model's break info.
 */
package com.company.transport.publish

internal class RoundDownCallback(private val viewModel: SourcePublishViewModel): Function3<Any, String, Boolean, Unit> {
    override fun invoke(value: Any, label: String, show: Boolean) {
        // The value is stored through toString(), so 10 becomes "10", with its label.
        viewModel.setBreakInfo("roundDown",value.toString(),label)
    }
}
