/*
 * Binds the dialog's confirm button to RemoveDeduction1, so rule 1 is deleted only after the user
 * confirms.
 */
package com.company.transport.publish

import android.view.View
import com.company.core.component.onClick
import com.company.transport.R

internal class RemoveDeduction1Dialog(private val step: SourcePublishStep3):Function1<View, Unit> {
    override fun invoke(it: View) {
        // The view passed in must contain R.id.confirm_button.
        it.findViewById<View>(R.id.confirm_button).onClick(RemoveDeduction1(step))

    }

}
