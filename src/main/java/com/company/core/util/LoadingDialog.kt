/*
 * Builds a modal spinner dialog through its nested Builder: set the options first, then create()
 * assembles the view and applies them.
 */
package com.company.core.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** A small modal spinner shown while a request runs, optionally with a message. */
class LoadingDialog private constructor(context: Context) : Dialog(context) {

    /**
     * Defaults: Back does not cancel, the message shows, and touching outside does not dismiss.
     */
    class Builder(private val context: Context) {
        private var cancelable = false
        private var showMessage = true
        private var cancelOutside = false
        private var message = "加载中..."

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setShowMessage(showMessage: Boolean) = apply { this.showMessage = showMessage }
        fun setCancelOutside(cancelOutside: Boolean) = apply { this.cancelOutside = cancelOutside }

        fun create(): LoadingDialog {
            val dialog = LoadingDialog(context)
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The 16 dp padding uses DensityUtil's density, e.g. 2.0 gives (32 + 0.5).toInt()
                // = 32 px. If DensityUtil.init was never called, the density stays 1 and the
                // padding is 16 px.
                val padding = DensityUtil.dp2px(16f)
                setPadding(padding, padding, padding, padding)
                addView(ProgressBar(context))
                // White text is used because the window background is made transparent below.
                if (showMessage) addView(TextView(context).apply { text = message; setTextColor(Color.WHITE) })
            }
            dialog.setContentView(layout)
            // Replaces the dialog window's default background, so only the spinner and text are
            // drawn.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(cancelOutside)
            return dialog
        }
    }
}
