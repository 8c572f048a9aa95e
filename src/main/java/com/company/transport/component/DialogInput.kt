/*
 * Collects one line of text in a bottom dialog and passes it to a caller-supplied callback on
 * confirm. The constructor finds the views inside dialog.init, so the setters that touch editor or
 * titleTx rely on that having run. Callers set the callback and a maximum length before calling
 * show.
 */
package com.company.transport.component

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.Touchable
import com.company.core.component.Widget
import com.company.core.util.DensityUtil
import com.company.core.util.toast
import com.company.transport.R

class DialogInput(context: Context): Widget(context) {
    private lateinit var editor: EditText
    private lateinit var button: Button
    private lateinit var closeBtn: Touchable
    private lateinit var titleTx: TextView
    var dialog: BottomDialog = BottomDialog(context, R.layout.dialog_input)
    lateinit var request: (Any) -> Unit
    /**
     * Because this starts at -1, any input, even empty, exceeds it, so confirm only succeeds after
     * setMaxLength sets a nonnegative value.
     */
    var max: Int = -1

    init {
        DensityUtil.init(context)
        dialog.init {
            editor = it.findViewById(R.id.et_content)
            button = it.findViewById(R.id.bn_confirm)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            initMethods(dialog.view)
        }
    }

    fun show() { dialog.show() }
    @OnClick(id = "bn_close")
    fun close() { dialog.close() }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        if (request != null) {
            val content = editor.text.toString()
            // For example, with max 5, "abcdef" (length 6) shows the toast and keeps the dialog
            // open, while "abc" passes.
            if (content.length > max) toast(context, "描述最多${max}个字")
            else {
                // The callback receives the raw text, and the dialog closes only after the
                // callback returns.
                request(content)
                close()
            }
        }
    }

    fun setTitle(title: String) {
        titleTx.text = title
    }

    fun setPlaceholder(placeholder: String) {
        editor.hint = placeholder
    }

    fun setCallback(request: (Any) -> Unit) {
        this.request = request
    }

    fun setMaxLength(max: Int) {
        this.max = max
    }

    fun setValue(value: String) {
        editor.setText(value)
    }
}
