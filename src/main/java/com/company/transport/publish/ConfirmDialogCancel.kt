/*
 * Click handler that only closes step 3's shared confirmation dialog and changes no data.
 */
package com.company.transport.publish

import android.view.View

internal class ConfirmDialogCancel(private val step: SourcePublishStep3): Function1<View, Unit> {
    override fun invoke(it: View) {
        step.confirmDialog.close()
    }
}
