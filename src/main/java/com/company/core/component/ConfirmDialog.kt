/*
 * Wraps a top-anchored dialog whose inflated root is stretched to the screen size and used as a
 * confirm prompt with a title, content and two buttons. touchClose sets whether an outside touch
 * closes the dialog. An optional dismiss callback runs on every dismissal, including close.
 * initText fills the texts and wires both buttons to run their callback, then close. showByData
 * stores a payload in data before showing, so handlers can read it.
 */
package com.company.core.component

import android.app.Dialog
import android.content.Context
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.transport.R

class ConfirmDialog (context: Context, layoutId: Int, touchClose: Boolean = true, dismiss: (()->Unit)? = null) {
    private val dialog = Dialog(context, R.style.ConfirmDialog)
    private val view: View = LayoutInflater.from(context).inflate(layoutId, null)
    var data: Any? = null
    init {
        dialog.setContentView(view)
        // view.layoutParams is only assigned once setContentView has attached the view, so this
        // read must come after that call.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.width = context.resources.displayMetrics.widthPixels
        params.height = context.resources.displayMetrics.heightPixels
        params.topMargin = 0
        view.layoutParams = params
        dialog.setCanceledOnTouchOutside(touchClose)
        dialog.window?.setGravity(Gravity.TOP)
        dismiss?.let {
            dialog.setOnDismissListener { dismiss.invoke() }
        }
    }

    fun show() {
        dialog.show()
    }
    fun showByData(data: Any?) {
        this.data = data
        dialog.show()
    }
    fun close() {
        dialog.dismiss()
    }

    fun init(request: (View) -> Unit) {
        request(view)
    }

    fun initText(view: View, title: String, content: CharSequence, cancelText: String, confirmText: String, onConfirm: () -> Unit = {}, onCancel: () -> Unit = {}) {
        val cancelView: TextView = view.findViewById(R.id.cancel_button)
        cancelView.text = cancelText
        val confirmButton: TextView = view.findViewById(R.id.confirm_button)
        confirmButton.text = confirmText
        view.findViewById<TextView>(R.id.confirm_title).text = title
        view.findViewById<TextView>(R.id.confirm_content).text = content
        // The callback runs before close, so the dismiss listener fires after onConfirm.
        confirmButton.onClick {
            onConfirm()
            close()
        }
        cancelView.onClick {
            onCancel()
            close()
        }

        // An empty cancelText hides the cancel button and clears the confirm button's left margin,
        // leaving one button. Otherwise both buttons show with 8dp between them.
        if (cancelText == "") {
            cancelView.visibility = View.GONE
            (confirmButton.layoutParams as LinearLayout.LayoutParams).leftMargin = 0
        } else {
            cancelView.visibility = View.VISIBLE
            (confirmButton.layoutParams as LinearLayout.LayoutParams).leftMargin = DensityUtil.dp2px(8F)

        }
    }
    fun setContentHtml(content: String) {
        view.findViewById<TextView>(R.id.confirm_content).text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
    }
    fun setConfirmColor(res: Int) {
        view.findViewById<View>(R.id.confirm_button).setBackgroundResource(res)
    }
}
