/*
 * Lays out titled, dated nodes left to right inside a horizontally scrolling RelativeLayout and
 * can join neighbouring nodes with thin white lines. Each add chains the new node to the previous
 * one through the ids array, so nodes must be added in order. createLine is meant to follow the
 * adds, and clear drops every node and line.
 */
package com.company.transport.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout

import com.company.core.util.DensityUtil
import com.company.transport.R

class HorizontalTimeLine(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    /**
     * One id per node; a seventh node before clear gets a generated id added here.
     */
    var ids = arrayOf(
        R.id.timeLine_0,
        R.id.timeLine_1,
        R.id.timeLine_2,
        R.id.timeLine_3,
        R.id.timeLine_4,
        R.id.timeLine_5
    )
    /**
     * -1 means no node has been added yet, and the first add pre-increments it to 0.
     */
    var index = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.timeline, null).also {
            addView(it)
        }
        findViewById<HorizontalScrollView>(R.id.ly_scroll).isHorizontalScrollBarEnabled = false
        DensityUtil.init(context)
    }

    fun add(title: String, date: String) {
        // An empty title adds nothing and uses up no id.
        if (title.isEmpty()) return
        val scrollTime = ScrollTime(context, title, date)
        val l = DensityUtil.dp2px(16F)
        val lp = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.leftMargin = l
        lp.rightMargin = l
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        // The grown array survives clear, which resets only index, so later nodes reuse the
        // generated ids.
        if (index == ids.lastIndex) ids += View.generateViewId()
        scrollTime.id = ids[++index]
        if (index > 0) {
            lp.addRule(RelativeLayout.RIGHT_OF, ids[index - 1])
        }
        findViewById<RelativeLayout>(R.id.ly_container).addView(scrollTime, lp)
    }

    // 在相邻两个节点之间添加连接线
    fun createLine() {
        // The work is posted so it runs after layout, when measuredWidth holds the nodes' real
        // widths.
        findViewById<RelativeLayout>(R.id.ly_container).post(Runnable {
            // With n nodes this gives n-1 gaps. The count is fixed before the loop and lines are
            // appended after the nodes, so getChildAt reaches only nodes here.
            val count = findViewById<RelativeLayout>(R.id.ly_container)
                .childCount - 1
            if (count <= 0) return@Runnable
            for (i in 0 until count) {
                val start: View =
                    findViewById<RelativeLayout>(R.id.ly_container)
                        .getChildAt(i)
                val end: View =
                    findViewById<RelativeLayout>(R.id.ly_container)
                        .getChildAt(i + 1)
                val line = View(context)
                line.setBackgroundColor(context.getColor(R.color.white))
                val lp0 = RelativeLayout.LayoutParams(100, 2)
                lp0.addRule(RelativeLayout.RIGHT_OF, start.id)
                lp0.addRule(RelativeLayout.LEFT_OF, end.id)
                lp0.addRule(RelativeLayout.CENTER_VERTICAL)
                // The two rules stretch the line across the gap, and the negative half-width
                // margins extend it to each node's centre. For example, an 80 px start node gives
                // -40.
                lp0.leftMargin = -start.measuredWidth / 2
                lp0.rightMargin = -end.measuredWidth / 2
                findViewById<RelativeLayout>(R.id.ly_container)
                    .addView(line, lp0)
            }
        })
    }

    fun clear() {
        index = -1
        findViewById<RelativeLayout>(R.id.ly_container).removeAllViews()
    }

}
