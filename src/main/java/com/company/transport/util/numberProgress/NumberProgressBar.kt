/*
 * Draws a thin bar whose reached part ends at a progress label, with the unreached part after the
 * label. Setting progress clamps the value and redraws; measuring takes the height of one line of
 * label text plus vertical padding.
 */
package com.company.transport.util.numberProgress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A horizontal progress bar with its percentage written at the end of the reached part.
 */
class NumberProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var max = 100
    var progress = 0
        set(value) {
            // For example, 150 with max 100 becomes 100 and -5 becomes 0.
            field = value.coerceIn(0, max)
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val reachedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#3F7EF7") }
    private val unreachedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DDDDDD") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#3F7EF7")
        textSize = 12 * density
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (textPaint.fontSpacing + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val text = "$progress%"
        val textWidth = textPaint.measureText(text)
        val gap = 4 * density
        val barHeight = 2 * density
        val left = paddingLeft.toFloat()
        // This is the bar length left after the label and a gap on each side. The reached part
        // takes progress/max of it, so at 50 of 100 with 200 px usable it ends 100 px past the
        // left padding.
        val usable = width - paddingLeft - paddingRight - textWidth - 2 * gap
        val reachedEnd = left + usable * progress / max
        val centerY = height / 2f
        canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint)
        canvas.drawText(text, reachedEnd + gap, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        val unreachedStart = reachedEnd + textWidth + 2 * gap
        // The unreached part is drawn only when space is left after the label.
        if (unreachedStart < width - paddingRight) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, (width - paddingRight).toFloat(), centerY + barHeight / 2, unreachedPaint)
        }
    }
}
