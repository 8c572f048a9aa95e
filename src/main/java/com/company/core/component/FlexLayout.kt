/*
 * Places children left to right at their measured sizes and wraps to a new row when the next child
 * would pass the layout's measured width. Children and rows are separated by 8dp.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.company.core.util.DensityUtil

class FlexLayout(context: Context, attrs: AttributeSet?): ViewGroup(context, attrs) {
    init {
        DensityUtil.init(context)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val spacing = DensityUtil.dp2px(8F)
        var x = 0 // 记录下一个child的x坐标（不包含marginLeft）
        var nextY = spacing // 记录下一行child的y坐标
        var row = 1 // 总行数
        val childCount = childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val v = getChildAt(i)
                val width = v.measuredWidth
                val childHeight = v.measuredHeight
                if (x + width > measuredWidth) { // 放不下了，开始换行
                    // The row step uses the height of the child that wraps, so rows of mixed
                    // heights can overlap.
                    row++
                    nextY += childHeight + spacing
                    x = 0
                }
                v.layout(x, nextY, x + width, nextY + childHeight)
                x += width + spacing
            }
        }
        // Minimum height counts 26dp per row plus 8dp gaps above, between and below the rows: two
        // rows give 52dp plus three gaps.
        minimumHeight = DensityUtil.dp2px(row * 26F) + (spacing * (row + 1))
    }


}
