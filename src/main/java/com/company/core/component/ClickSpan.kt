package com.company.core.component

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A tappable part of a text, drawn in the given colour without an underline; subclasses say what
 * a tap does in onClick.
 */
abstract class ClickSpan(private val color: Int) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }
}
