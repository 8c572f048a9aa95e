/*
 * Confirm handler for deleting deduction rule 2. It closes the dialog, hides the row's parent
 * container, clears both view-model keys and the dialog selection, then empties both fields.
 */
package com.company.transport.publish

import android.view.View

internal class RemoveDeduction2(private val step: SourcePublishStep3):Function1<View, Unit> {
    override fun invoke(it: View) {
        step.confirmDialog.close()
        step.item_deductionMoney_2.parent.let { (it as View).visibility=View.GONE }
        step.viewModel.setDeduction("deductionMoney_2","")
        // Rule 2 also carries a no-deduction tonnage value, which is cleared alongside the money.
        step.viewModel.setDeduction("noDeductionTon_2","")
        step.deductionRuleDialog.removeSelect(2)
        step.item_noDeductionTon_2.setContent("", false)
        step.item_deductionMoney_2.setContent("", false)

    }

}
