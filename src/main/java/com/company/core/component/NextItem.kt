/*
 * A settings-style row built from XML attributes of the Base styleable: left text, an optional
 * left icon and an optional hidden border. Its left and right texts can be replaced later through
 * the two setters.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.company.transport.R

class NextItem: FrameLayout {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        val layout = LayoutInflater.from(context).inflate(R.layout.activity_next_item, null)
        addView(layout)
        init(layout, attrs)
    }

    private fun init(root: View, attrs: AttributeSet?) {
        // The attribute array must be recycled once reading is done, which happens at the end of
        // init.
        val array = context.obtainStyledAttributes(attrs, R.styleable.Base)
        val leftText = array.getString(32)
        findViewById<TextView>(R.id.tx_left).text = leftText

        val leftIcon = array.getResourceId(20, 0)
        // A resource id of 0 means the attribute was absent, so the icon is removed from layout
        // with GONE rather than left as an empty slot.
        if (leftIcon != 0) {
            findViewById<ImageView>(R.id.ic_left).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ic_left).setBackgroundResource(leftIcon)
        } else {
            findViewById<ImageView>(R.id.ic_left).visibility = View.GONE
        }

        val removeBorder = array.getBoolean(19, false)
        // The border is only ever hidden here. When the flag is false, it keeps whatever
        // visibility the layout gives it.
        if (removeBorder) {
            findViewById<View>(R.id.vw_border).visibility = View.GONE
        }
        array.recycle()
    }

    fun setRightText(value: String) {
        findViewById<TextView>(R.id.tx_right).text = value
    }

    fun setLeftText(value: String) {
        findViewById<TextView>(R.id.tx_left).text = value
    }
}
