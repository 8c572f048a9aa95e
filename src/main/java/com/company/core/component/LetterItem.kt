/*
 * Wraps the item_letter layout in a FrameLayout built only from code, without attributes, and lets
 * callers set its tx_title text.
 */
package com.company.core.component

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.company.transport.R

class LetterItem constructor(context: Context):FrameLayout(context) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.item_letter, null)
        addView(view)
    }

    fun setTitle(title:String){
        findViewById<TextView>(R.id.tx_title).text = title
    }

}
