/*
 * A two-state toggle view that holds its state in result as 0 or 1. The state is shown by swapping
 * im_radio's background between the icon and iconFocus resources read from the attributes. Clicks
 * and setValue both go through onResult, which updates the background and then passes result to
 * the callback, so setCallback must be called before either.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.company.transport.R
import kotlinx.android.synthetic.main.component_formradio.view.*

class FormRadio
constructor(
    context: Context,
    attrs: AttributeSet?
) :
    FrameLayout(context, attrs) {
    // 0 means unchecked and 1 means checked; these are the only values ever assigned.
    var result = 0
    var icon = 0
    var iconFocus = 0
    private lateinit var request: (Any) -> Unit

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.component_formradio, null)
        addView(view)
        init(view, attrs)
    }

    private fun init(view: View, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.Base
        )

        // title text and colour
        val title = array.getString(32)
        val titleColor = array.getColor(33, 0)
        view.tx_title.text = title
        view.tx_title.setTextColor(titleColor)

        view.tx_title.hint = array.getString(30)

        // vertically centre the title
        if (array.getBoolean(38, false)) {
            (view.tx_title.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL
        }

        // unchecked and checked icons
        icon = array.getResourceId(20, 0)
        view.im_radio.setBackgroundResource(icon)

        iconFocus = array.getResourceId(21, 0)
        array.recycle()

        view.im_radio.onClick {
            result = if (result == 0) 1 else 0
            onResult()
        }
    }

    private fun onResult() {
        if (result == 1) {
            im_radio.setBackgroundResource(iconFocus)
        } else {
            im_radio.setBackgroundResource(icon)
        }
        // The callback gets result boxed as Any, e.g. 1 after a click on an unchecked radio.
        request(result)
    }

    fun getValue(): Int {
        return result
    }

    fun setCallback(request: (Any) -> Unit) {
        this.request = request
    }

    // Sets the state directly instead of flipping it, but still runs the callback just like a
    // click.
    fun setValue(checked: Boolean) {
        result = if (checked) 1 else 0
        onResult()
    }
}
