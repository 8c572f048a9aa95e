/*
 * A selectable row that shows a label next to a Touchable select button, whose icon follows the
 * select flag. setData must run before value() or label(), because both read lateinit properties.
 * A click either passes control to the callback and then forces the row selected, or, when there
 * is no callback, toggles the flag and icon on its own.
 */
package com.company.core.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.company.transport.R

class MultipleItem(context: Context, callback: (() -> Unit)? = null): FrameLayout(context) {
    lateinit var label: String
    lateinit var value: Any
    var callback: (() -> Unit)? = callback
    var select: Boolean = false

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.item_multiple, null)
        addView(root)
        init(root)
    }

    fun init(root: View) {
        // With a callback, a click never deselects. Without one, the icon is picked from the old
        // flag before it flips, so a true flag shows the unselected icon and then becomes false.
        findViewById<Touchable>(R.id.bn_select).onClick {
            if (callback != null) {
                callback?.invoke()
                select()
            } else {
                findViewById<Touchable>(R.id.bn_select).setIcon(if (select)R.drawable.select else R.drawable.selected)
                select = !select
            }
        }
    }

    fun select() {
        select = true
        findViewById<Touchable>(R.id.bn_select).setIcon(if (select) R.drawable.selected else R.drawable.select)
    }

    fun unselect() {
        select = false
        findViewById<Touchable>(R.id.bn_select).setIcon(if (select) R.drawable.selected else R.drawable.select)
    }

    fun setData(label: String, value: Any) {
        this.label = label
        this.value = value
        findViewById<TextView>(R.id.tx_title).text = label
    }

    fun isSelect(): Boolean = this.select
    fun value(): Any {
        return this.value
    }

    fun label(): String {
        return this.label
    }
}
