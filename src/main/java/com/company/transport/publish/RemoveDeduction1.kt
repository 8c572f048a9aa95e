/*
 * Confirm handler for deleting deduction rule 1. It closes the dialog, hides the row, clears the
 * view-model entry and dialog selection, then empties the field.
 */
package com.company.transport.publish

import android.view.View

internal class RemoveDeduction1(private val step: SourcePublishStep3):Function1<View, Unit> {
    override fun invoke(it: View) {
        step.confirmDialog.close()
        // The parent is cast to View, so the whole row container is hidden.
        step.item_deductionMoney_1.parent.let { (it as View).visibility=View.GONE }
        step.viewModel.setDeduction("deductionMoney_1","")
        step.deductionRuleDialog.removeSelect(1)
        step.item_deductionMoney_1.setContent("", false)
    }

}
