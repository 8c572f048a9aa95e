package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.company.core.util.DensityUtil
import com.company.core.util.log
import com.company.transport.R

class ColumnLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs)
{
    var column = 3
    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Base)
        // index 5 of R.styleable.Base holds the column count
        column = typedArray.getInt(5, 3)
        typedArray.recycle()
        DensityUtil.init(context)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val topPadding = DensityUtil.dp2px(16F)
        var nextY = topPadding
        var x = topPadding
        log("childCount", childCount)
        // Rows are childCount divided by column, rounded up: 7 children in 3 columns give
        // 2 + 1 = 3 rows.
        val row = childCount / column + if (childCount%column != 0) 1 else 0
        // Height is 80dp per row plus a 16dp gap above, between and below the rows: 3 rows give
        // 240dp plus 4 gaps. A new height asks for another layout pass once this one ends, so the
        // parent sizes it.
        val layoutHeight = DensityUtil.dp2px(row * 80F) + (row + 1) * topPadding
        if (layoutParams.height != layoutHeight) {
            layoutParams.height = layoutHeight
            post { requestLayout() }
        }
        log("row", row)
        val childCount = childCount
        if (childCount > 0) {
            var i = 0
            do {
                val childAt = getChildAt(i)
                val width = childAt.measuredWidth
                val height = childAt.measuredHeight
                // A new row starts every column children, moving down by the current child's
                // height plus padding.
                if (i % column == 0 && i > 0) {
                    nextY += height + topPadding
                    x = topPadding
                }
                log(i, x, nextY, childAt.javaClass)
                childAt.layout(x, nextY, x + width, nextY + height)
                x += width + topPadding
                ++i
            } while (i < childCount)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured first so onLayout can read their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
