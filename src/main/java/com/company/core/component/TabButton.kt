/*
 * A tab label with an underline-like split view, styled from Base attributes. It starts in the
 * inactive look: the split view is invisible and the text uses colorFocus, or a translucent white
 * fallback when that colour is 0. current() shows the split view and switches the text to
 * textColor. unCurrent() restores the initial look, so the two calls are meant to alternate as the
 * selected tab changes.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.company.transport.R

class TabButton: FrameLayout {
    private lateinit var splitView: View
    var textColor: Int = 0
    var colorFocus = 0
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        val root = LayoutInflater.from(context).inflate(R.layout.component_tab_button, null)
        addView(root)
        init(root, attrs)
    }
    private fun init(root: View, attributeSet: AttributeSet?) {
        val txView = root.findViewById<TextView>(R.id.text_view)
        splitView = root.findViewById<View>(R.id.split_view)

        val array = context.obtainStyledAttributes(attributeSet, R.styleable.Base)

        val bgColor = array.getColor(3, 0)
        val text = array.getString(32)

        textColor = array.getColor(33, 0)

        // The dimension is already in pixels, which is why it is applied below with
        // COMPLEX_UNIT_PX. When the attribute is missing, the size is 0.
        val textSize = array.getDimension(35, 0f)

        val splitColor = array.getColor(4, 0)
        colorFocus = array.getColor(34, 0)
        array.recycle()

        txView.setBackgroundColor(bgColor)
        txView.text = text
        txView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        txView.setTextColor(if (colorFocus == 0) context.getColor(R.color.white_opacity) else colorFocus)
        splitView.setBackgroundColor(splitColor)
        // INVISIBLE keeps the split view's space, so the tab's height does not change when it
        // becomes current.
        splitView.visibility = INVISIBLE
    }

    fun current() {
        splitView.visibility = VISIBLE
        findViewById<TextView>(R.id.text_view).setTextColor(textColor)
    }

    fun unCurrent() {
        splitView.visibility = INVISIBLE
        findViewById<TextView>(R.id.text_view).setTextColor(if (colorFocus == 0) context.getColor(R.color.white_opacity) else colorFocus)
    }
}
