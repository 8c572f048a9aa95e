package com.company.transport.publish

import android.view.View
import com.company.core.component.onClick
import com.company.transport.R

internal class SourcePublishStep3InitViews20_1(private val step: SourcePublishStep3):Function1<View, Unit> {
    override fun invoke(it: View) {
        // Binds the dialog's confirm button to removing deduction rule 2.
        it.findViewById<View>(R.id.confirm_button).onClick(SourcePublishStep3InitViews20_1_1(step))

    }

}
