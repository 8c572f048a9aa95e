/*
 * Container that centers a single ImageView, taking the image size and its own minimum size from
 * Base styleable attributes read by index. setIcon swaps the image afterwards.
 */
package com.company.core.component

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.company.core.util.log
import com.company.transport.R

class Touchable(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val img = ImageView(context)

    init {
        addView(img)
        init(attrs)
    }

    private fun init(attr: AttributeSet?) {
        val typedArray: TypedArray = getContext().obtainStyledAttributes(attr, R.styleable.Base)

        val icon: Int = typedArray.getResourceId(20, 0)
        val iconWidth: Float = typedArray.getDimension(23, 0f)
        val iconHeight: Float = typedArray.getDimension(22, 0f)
        val width: Float = typedArray.getDimension(39, 0f)
        val height: Float = typedArray.getDimension(18, 0f)
        typedArray.recycle()
        img.setBackgroundResource(icon)
        // A missing size attribute defaults to 0, giving a zero-sized image. Gravity CENTER places
        // it in the middle of the container.
        img.layoutParams = LayoutParams(iconWidth.toInt(), iconHeight.toInt()).apply {
            gravity = Gravity.CENTER
        }
        minimumWidth = width.toInt()
        minimumHeight = height.toInt()
    }

    fun setIcon(resId: Int) {
        // Passes the id to the log extension before applying it as the background.
        resId.log()
        img.setBackgroundResource(resId)
    }
}
