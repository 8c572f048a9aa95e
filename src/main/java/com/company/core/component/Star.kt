/*
 * A horizontal row of star images that displays and captures a rating. The number of stars and
 * their size come from the Base styleable attributes. setScore fills stars by position, and
 * setOnClick wires every existing star so that a tap fills the stars up to and including the
 * tapped one and then reports that score.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.company.core.util.DensityUtil
import com.company.core.util.log
import com.company.transport.R

class Star(context: Context, attributeSet: AttributeSet?): LinearLayout(context, attributeSet) {

    var callback: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        init(attributeSet)
    }

    private fun init(attributeSet: AttributeSet?) {
        val array = context.obtainStyledAttributes(attributeSet, R.styleable.Base)
        // Defaults to 5 stars. A zero or negative count adds no children, so later calls act on an
        // empty row.
        val numberStare = array.getInt(6, 5)
        val defSize = DensityUtil.dp2px(12f)
        val size = array.getDimension(23, defSize.toFloat()).toInt()
        array.recycle()

        if (numberStare > 0) {
            for (i in 0 until numberStare) {
                val star = ImageView(context)
                val params = LayoutParams(size, size)
                params.gravity = Gravity.CENTER
                // The gap comes from the 12dp default, not from the configured size, so larger
                // stars keep the same spacing.
                params.rightMargin = defSize / 2
                star.layoutParams = params
                star.setBackgroundResource(R.drawable.ic_star)
                // The tag stores the zero-based position that the click handler later reads back.
                star.tag=i
                addView(star)
            }
        }
    }

    fun setScore(score: Int) {
        for (i in 0 until childCount) {
            val star = getChildAt(i) as ImageView
            // A score of 3 fills children 0, 1 and 2. A score of 0 or less clears them all, and a
            // score above the star count fills them all.
            star.setBackgroundResource(if (i < score) R.drawable.ic_star_s else R.drawable.ic_star)
        }
    }

    fun setOnClick(callback: (Int) -> Unit) {
        this.callback = callback
        // Only the children that exist now are wired, so this must run after init has added the
        // stars.
        for (c in children) {
            c.onClick {
                val index = (it.tag as Int)
                index.log()
                // Tapping the first star (tag 0) gives a score of 1.
                val score = index + 1
                setScore(score)
                callback(score)
            }
        }
    }
}
