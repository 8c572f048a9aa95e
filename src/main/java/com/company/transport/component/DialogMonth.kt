/*
 * Shows a bottom-sheet picker whose columns are ScrollViews of fixed-height text rows, one column
 * for each level of a year-to-month tree held in timeArray. A caller fills the tree with
 * initTimes, which rebuilds the columns from the first one down and selects the first row of each.
 * When a drag settles, handleStop snaps the column to the nearest row, records that row's tag in
 * indexs and rebuilds the next column from the chosen branch. Confirming passes the two recorded
 * tags, joined by a dash, to the request callback.
 */
package com.company.transport.component

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.children
import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.Touchable
import com.company.core.component.Widget
import com.company.core.util.DateUtil
import com.company.core.util.DensityUtil
import com.company.transport.R
import com.google.gson.JsonObject
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * theme is only compared against "orange", which swaps the confirm button background; any other
 * value keeps the layout's default.
 */
class DialogMonth constructor(context: Context, theme: String = "blue") : Widget(context) {
    companion object {
        var YEAR: String = "year"
        var MONTH = "month"
    }

    private lateinit var timesLayout: ViewGroup
    private lateinit var button: Button
    private lateinit var closeBtn: Touchable
    private lateinit var titleTx: TextView
    /**
     * Used by handleStop, initTimes and show to delay scroll work by 50 ms, so it runs after the
     * rows have been laid out.
     */
    val handler = Handler()
    /**
     * Row height in pixels, set to 44 dp during init. It turns a scroll offset into a row index
     * and gives the offset to snap back to.
     */
    var len = 0f
    var showTime = true
    /**
     * Year keys map to objects keyed by month. The date-range initTimes fills it, and handleStop
     * reads it when a selection changes.
     */
    var timeArray = JsonObject()

    val keys = arrayOf("年", "月")
    /**
     * Tags of the selected year and month rows, in column order; onConfirm joins them.
     */
    val indexs = arrayOf("", "")
    /**
     * from is the column's position in timesLayout, which handleStop uses to decide which column
     * to rebuild.
     */
    private fun createScroll(scroll: ScrollView, container: ViewGroup, from: Int) {
        // y is the last offset seen by the scroll listener and index is the nearest row; both
        // listeners below share them.
        var y = 0
        var index = 0

        // After the finger is lifted, keep checking until the scroll position settles, then snap to the item
        val handler = object : android.os.Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val view = msg.obj as View
                when (msg.what) {
                    -9983761 -> {
                        // If the offset is unchanged after a 1 ms gap, the fling has stopped;
                        // otherwise the check is posted again.
                        if (y == view.scrollY) {
                            handleStop(view, index, from)
                        } else {
                            sendMessageDelayed(obtainMessage(-9983761, view), 1)
                        }
                    }
                }
            }
        }
        scroll.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                handler.sendMessageDelayed(handler.obtainMessage(-9983761, view), 500)
            }
            // Returning false lets the ScrollView still handle the touch itself.
            false
        }
        // Adding half a row rounds the offset to the nearest row. With len 132, an offset of 200
        // gives (200 + 66) / 132 = 2.01, so row 2 is highlighted and every other row is dimmed.
        scroll.setOnScrollChangeListener { _: View, i: Int, i1: Int, i2: Int, i3: Int ->
            index = ((i1 + len / 2) / len).toInt()
            val count = container.childCount
            if (count > 0) {
                for (n2 in 0 until count) {
                    (container.getChildAt(n2) as TextView).setTextColor(context.getColor(R.color.black_opacity))
                }
            }
            if (index < container.childCount) {
                val t = container.getChildAt(index) as TextView
                t.setTextColor(context.getColor(R.color.black))
            }
            y = i1
        }
    }

    /**
     * The work runs after a 50 ms delay. For column 0 it rebuilds the month column from the chosen
     * year, for column 1 it rebuilds column 2 from the chosen month, and for any other column it
     * only snaps.
     */
    internal fun handleStop(view: Any, index: Int, from: Int) {
        val view = view as ScrollView
        handler.postDelayed({
            view.smoothScrollTo(0, (index * len).toInt())
            when (from) {
                0 -> {

                    val value = getValue(0, index)

                    // The year comes from the row's tag, so the tag must match a key in timeArray.
                    val asJsonObject = timeArray.get(value).asJsonObject
                    initTimes(asJsonObject, 1)
                    indexs[0] = value
                }
                1 -> {
                    val value = getValue(1, index)

                    // This needs indexs[0] to hold the selected year already, which is set when
                    // column 0 last settled.
                    val asJsonObject = timeArray.get(indexs[0]).asJsonObject.get(value).asJsonObject
                    initTimes(asJsonObject, 2)
                    indexs[1] = value
                }
            }
        }, 50)
    }

    /**
     * Returns the tag of row selectIndex in column fromIndex, which is the key that row was built
     * from.
     */
    private fun getValue(fromIndex: Int, selectIndex: Int): String {
        val timesLayout1 = timesLayout.getChildAt(fromIndex) as ScrollView
        return (timesLayout1.getChildAt(0) as ViewGroup).getChildAt(selectIndex).tag.toString()
    }

    private lateinit var previous: Button
    var dialog = BottomDialog(context, R.layout.dialog_months)

    init {
        DensityUtil.init(context)
        dialog.init {
            timesLayout = it.findViewById(R.id.ly_times)
            button = it.findViewById(R.id.bn_confirm)
            previous = it.findViewById(R.id.bn_previous)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            initMethods(dialog.view)
            len = DensityUtil.dp2px(44f).toFloat()
            timesLayout.children.forEachIndexed { index, it ->
                createScroll(it as ScrollView, (it.getChildAt(0) as ViewGroup), index)
            }
            if (theme == "orange") {
                button.setBackgroundResource(R.drawable.bk_orange_corner4)
            }
        }
    }

    /**
     * Each column goes back to its top row after 50 ms. This fires the scroll listener and
     * highlights row 0, but handleStop is not called, so indexs keeps its earlier values.
     */
    fun show() {
        timesLayout.children.forEach {
            it as ScrollView
            handler.postDelayed({ it.scrollTo(0, 0) }, 50)
        }

        dialog.show()
    }

    @OnClick(id = "bn_close")
    fun close() {
        dialog.close()
    }

    lateinit var previousRequest: () -> Unit
    @OnClick(id = "bn_previous")
    fun onPrevious() {
        previousRequest()
        dialog.close()
    }

    /**
     * Must be set through setCallback before the confirm button is tapped, or the lateinit access
     * throws.
     */
    lateinit var request: ((Any) -> Unit)
    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        close()
        // The argument is the year tag, a dash and the month tag, matching the yyyy-MM keys built
        // by initTimes.
        request(indexs[0] + "-" + indexs[1])
    }

    /**
     * This also restores the default confirm label and hides the previous button, so call
     * setConfirmText or setPrevious after it.
     */
    fun setTitle(title: String) {
        titleTx.text = title
        button.text = "确定"
        previous.visibility = View.GONE
        showTime = true
    }

    fun setCallback(request: ((Any) -> Unit)) {
        this.request = request
    }

    fun setConfirmText(text: String) {
        button.text = text
    }

    fun setPrevious(request: () -> Unit) {
        previous.visibility = View.VISIBLE
        previousRequest = request
    }

    fun hideTime() {
        timesLayout.getChildAt(3).visibility = View.GONE
        showTime = false
    }


    fun initTimes(startDate: String, endDate: String) {
        val starts = DateUtil.date(startDate, "yyyy-MM")
        val ends = DateUtil.date(endDate, "yyyy-MM")
        val gc = GregorianCalendar()
        gc.time = ends
        initTimes(starts, gc)
    }


    fun initTimes(endDate: String) {
        val ends = DateUtil.date(endDate, "yyyy-MM")
        val gc = GregorianCalendar()
        gc.time = ends
        initTimes(ends, gc)
    }

    /**
     * todate is the first day included and c holds the last one; the walk stops once the step
     * passes c's time.
     */
    private fun initTimes(todate: Date, c: GregorianCalendar) {
        var time = c.time.time

        // Walks the range one calendar day at a time, so every month the range touches is
        // visited; has() keeps each year and month key from being added twice.
        val step = GregorianCalendar()
        step.time = todate
        var month = step.timeInMillis
        while (month <= time) {
            val d2 = Date(month)
            DateUtil.string(d2, "yyyy-MM").split("-").forEachIndexed { index, key ->
                when (index) {
                    0 -> {
                        if (!timeArray.has(key)) {
                            timeArray.add(key, JsonObject())
                        }
                    }
                }
                when (index) {
                    1 -> {
                        // The year key is cut again from the first four characters of the same
                        // formatted string, so it matches the key added for index 0.
                        val asJsonObject = timeArray.get("${DateUtil.string(d2, "yyyy-MM").substring(0, 4)}").asJsonObject
                        if (!asJsonObject.has(key)) {
                            asJsonObject.add(key, JsonObject())
                        }
                    }
                }
            }
            step.add(Calendar.DAY_OF_MONTH, 1)
            month = step.timeInMillis
        }

        // Starts the cascade: column 0 gets the years, and the first year's branch fills the next
        // column.
        initTimes(timeArray, 0, true)
    }

    /**
     * Clears the column, then adds one 44 dp row for each key in the object's order. The first row
     * starts highlighted; when change is true its key goes into indexs[viewNo], and the method
     * recurses into that key's branch to fill the following column.
     */
    private fun initTimes(times: JsonObject, viewNo: Int, change: Boolean = false) {
        val view = timesLayout.getChildAt(viewNo)
        view as ScrollView
        val viewGroup: ViewGroup = view.getChildAt(0) as ViewGroup
        viewGroup.removeAllViews()
        // This posted handleStop selects row 0 again after layout, which rebuilds the next column
        // and records the tag.
        handler.postDelayed({
            view.smoothScrollTo(0, 0)
            handleStop(view, 0, viewNo)
        }, 50)

        times.keySet().forEachIndexed { index, key ->
            val item = TextView(context)
            // Each row shows its key followed by the column's suffix from keys; only column 2 adds
            // a label from createEnd.
            item.text = "$key${keys[viewNo]}" + if (viewNo == 2) createEnd(key) else ""
            item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)

            item.setTextColor(context.getColor(if (index == 0) R.color.black else R.color.black_opacity))
            item.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            item.tag = key
            val lparms = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(44f))
            lparms.gravity = Gravity.CENTER
            viewGroup.addView(item, lparms)
            if (index == 0) {
                if (change) {
                    indexs[viewNo] = key
                }
                if (times.has(key) && times.get(key).isJsonObject) {
                    val get = times.get(key).asJsonObject
                    initTimes(get, viewNo + 1, change)
                }
            }
        }
    }

    /**
     * Builds a date from the selected year, the selected month and this key, then compares it with
     * the start of the current month. A difference of 0 ms, one day (86400000 ms) or two days
     * picks one of three labels; anything else gives an empty string.
     */
    private fun createEnd(key: String?): String {
        val now = DateUtil.date(DateUtil.string(Date(), "yyyy-MM"), "yyyy-MM")
        var end = DateUtil.date("${indexs[0]}-${indexs[1]}-${key}", "yyyy-MM")
        val time = end.time - now.time
        if (time == 0L) return "(今天)"
        if (time == 86400000L) return "(明天)"
        if (time == 86400000 * 2L) return "(后天)"
        return ""
    }

    /**
     * initTimes only adds keys that are missing, so without this, earlier ranges stay in the tree
     * next to new ones.
     */
    fun clear() {
        timeArray = JsonObject()
    }
}
