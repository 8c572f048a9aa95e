/*
 * Shows a bottom dialog with four scroll wheels for year, month, day and hour, filled from a
 * nested JsonObject tree that the public initTimes overloads build from a date range. Each build
 * fills the wheels top-down, and each wheel lists the children of the entry picked in the wheel
 * above it. Lifting a finger starts polling until the wheel stops; handleStop then snaps it to a
 * row, stores that row's tag in indexs and refills the wheels below. showTime, set by setTitle or
 * hideTime, must be chosen before initTimes because it decides the step and depth of the tree.
 * onConfirm joins indexs into a date string for the callback.
 */
package com.company.transport.component

import android.content.Context
import android.os.Handler
import android.os.Message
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
import java.util.Date
import java.util.GregorianCalendar

/**
 * ly_times must hold four ScrollViews, each wrapping one ViewGroup of rows, in year, month, day,
 * hour order; handleStop, keys and indexs address wheels by that position.
 */
class DialogTimes(context: Context, theme: String = "blue"): Widget(context) {

    /**
     * These are the accepted dateType values, matched by string content; any other string adds
     * nothing to the end date.
     */
    companion object{
        var YEAR = "year"
        var MONTH = "month"
        var DAY = "day"
    }

    var dialog = BottomDialog(context, R.layout.dialog_times)
    private lateinit var titleTx: TextView
    private lateinit var timesLayout: ViewGroup
    private lateinit var button: Button
    private lateinit var previous: Button
    private lateinit var closeBtn: Touchable
    /**
     * Set once the layout is inflated, and it must equal the 44 dp height given to each row, since
     * scrollY is mapped to a row through it.
     */
    var len = 0f
    /**
     * Both are lateinit, so setCallback must run before confirm, and setPrevious before the
     * previous button is used.
     */
    lateinit var request: (Any) -> Unit
    lateinit var previousRequest: () -> Unit

    init{

        DensityUtil.init(context)

        dialog.init {

            button = it.findViewById(R.id.bn_confirm)
            previous = it.findViewById(R.id.bn_previous)
            closeBtn = it.findViewById(R.id.bn_close)
            titleTx = it.findViewById(R.id.tx_title)
            timesLayout = it.findViewById(R.id.ly_times)

            initMethods(dialog.view)

            // height of one row in the wheels
            len = DensityUtil.dp2px(44f).toFloat()

            // Starts at -1 so the pre-increment gives the first wheel 0; that position becomes the
            // from code handleStop switches on.
            var index = -1

            for(scroll in timesLayout.children){

                val layout = (scroll as ScrollView).getChildAt(0) as ViewGroup

                createScroll(scroll, layout, ++index)
            }

            if(theme == "orange"){
                button.setBackgroundResource(R.drawable.bk_orange_corner4)
            }
        }
    }

    private fun createScroll(scroll: ScrollView, container: ViewGroup, from: Int){

        var index = 0
        // index is the row under the centre, updated while scrolling and read by the handler once
        // the wheel stops; lastY is scrollY at the previous poll.
        var lastY = 0

        // The row index rounds to the nearest row. With len = 132 px, scrollY = 200 gives (200 +
        // 66) / 132 = 2.01, so row 2.
        scroll.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->

            index = ((scrollY + len / 2) / len).toInt()

            // Fades every row, then darkens the one at index; the bound check leaves all rows
            // faded when index is past the last row.
            val childCount = container.childCount

            if(childCount > 0){

                for(i in 0 until childCount) {
                    (container.getChildAt(i) as TextView).setTextColor(context.getColor(R.color.black_opacity))
                }
            }

            if(index < container.childCount){
                (container.getChildAt(index) as TextView).setTextColor(context.getColor(R.color.black))
            }

        }

        // polls after the finger is lifted until the scroll position no longer changes
        val handler2 = object: Handler(){

            override fun handleMessage(msg: Message){

                super.handleMessage(msg)

                val scroll = msg.obj as View

                // Only this message code, posted by the touch listener below or by this handler
                // itself, drives the stop check.
                if(msg.what == -9983761){

                    // The wheel counts as stopped once scrollY equals the value seen at the
                    // previous check. Otherwise it records scrollY and checks again 50 ms later.
                    if(lastY == scroll.scrollY){
                        handleStop(scroll, index, from)
                    }else{
                        lastY = scroll.scrollY
                        sendMessageDelayed(obtainMessage(-9983761, scroll), 50)
                    }
                }
            }
        }

        // On lift, it records scrollY and checks again after 500 ms. Returning false leaves the
        // event to the ScrollView, so normal scrolling and flinging still happen.
        scroll.setOnTouchListener { v, event ->

            if(event.action == MotionEvent.ACTION_UP){

                lastY = v.scrollY
                handler2.sendMessageDelayed(handler2.obtainMessage(-9983761, v), 500)

            }

            false
        }
    }

    /**
     * After 50 ms it snaps the wheel to index * len (row 2 with len = 132 px lands at 264) and
     * reads that row's tag. For wheels 0 to 2, it rebuilds the next wheel from the matching node
     * of timeArray, which schedules handleStop for that wheel at row 0, so one change cascades
     * down. Wheel 3 only stores its tag, and only while hours are shown.
     */
    internal fun handleStop(view: Any, index: Int, from: Int){

        val scroll = view as ScrollView

        handler.postDelayed({

            scroll.smoothScrollTo(0, (index * len).toInt())

            when(from){

                0 -> {

                    val value = getValue(from, index)

                    val json = timeArray.get(value).asJsonObject

                    initTimes(json, from + 1)

                    indexs[0] = value
                }

                1 -> {

                    val value = getValue(from, index)

                    // The deeper lookups walk timeArray through the keys already held in indexs,
                    // so those must be keys of the current tree.
                    val json = timeArray.get(indexs[0]).asJsonObject.get(value).asJsonObject

                    indexs[1] = value

                    initTimes(json, from + 1)
                }

                2 -> {

                    val value = getValue(from, index)

                    val json = timeArray.get(indexs[0]).asJsonObject.get(indexs[1]).asJsonObject.get(value).asJsonObject

                    initTimes(json, from + 1)

                    indexs[2] = value
                }

                3 -> {

                    if(showTime){

                        val value = getValue(from, index)

                        indexs[3] = value
                    }
                }
            }

        }, 50)
    }

    /**
     * Returns the raw key without unit suffix; selectIndex must be an existing row, because
     * getChildAt gives null outside the range.
     */
    private fun getValue(index: Int, selectIndex: Int): String{

        val scroll = timesLayout.getChildAt(index) as ScrollView

        val layout = scroll.getChildAt(0) as ViewGroup

        return layout.getChildAt(selectIndex).tag.toString()
    }

    /**
     * Resets every wheel to the top after 50 ms. If the year wheel has rows, it then reselects the
     * first one, so all lower wheels and indexs are rebuilt from the first year.
     */
    fun show(){

        for(scroll in timesLayout.children){

            handler.postDelayed({
                (scroll as ScrollView).scrollTo(0, 0)
            }, 50)
        }

        val first = timesLayout.getChildAt(0) as ScrollView
        if((first.getChildAt(0) as ViewGroup).childCount > 0){
            handleStop(first, 0, 0)
        }

        dialog.show()
    }

    @OnClick(id = "bn_close")
    fun close(){

        dialog.close()
    }

    @OnClick(id = "bn_previous")
    fun onPrevious(){

        dialog.close()

        previousRequest?.invoke()
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm(){

        close()

        // Produces year-month-day and, when hours are shown, a space, the hour and ":00:00", e.g.
        // "Y-M-D HH:00:00"; otherwise indexs[3] is ignored.
        request?.invoke((indexs[0] + "-" + indexs[1] + "-" + indexs[2]) + if(showTime) " " + indexs[3] + ":00:00" else "")
    }

    /**
     * Besides setting the title, this switches to hour mode: it resets the button text, hides the
     * previous button and shows wheel 3. Call it before initTimes, which reads showTime.
     */
    fun setTitle(title: String){
        titleTx.text = title
        button.text = "确定"
        previous.visibility = View.GONE

        showTime = true

        timesLayout.getChildAt(3).visibility = View.VISIBLE
    }

    fun setCallback(request: (Any) -> Unit){

        this.request = request
    }

    fun setConfirmText(text: String){
        button.text = text
    }

    fun setPrevious(request: () -> Unit){
        previous.visibility = View.VISIBLE

        previousRequest = request
    }

    /**
     * Day-only mode; call it before initTimes so the tree stops at days and wheel 3 ends up empty.
     */
    fun hideTime(){

        timesLayout.getChildAt(3).visibility = View.GONE

        showTime = false
    }

    var showTime = true
    // year -> month -> day -> hour
    var timeArray = JsonObject()
    val handler = Handler()
    /**
     * Unit suffix appended to each row's text, one per wheel position.
     */
    val keys = arrayOf("年", "月", "日", "时")
    /**
     * Selected key per wheel; onConfirm and createEnd read it.
     */
    val indexs = arrayOf("", "", "", "")

    fun initTimes(startDate: String, endDate: String){

        // A start longer than 10 characters is parsed with its hour, otherwise as midnight; the
        // end is always parsed with an hour.
        val start = DateUtil.date(startDate, if (startDate.length > 10) "yyyy-MM-dd HH" else "yyyy-MM-dd")
        val end = DateUtil.date(endDate, "yyyy-MM-dd HH")

        val c = GregorianCalendar()
        c.time = end

        initTimes(start, c)
    }

    /**
     * The range runs from startDate at midnight to number years, months or days later; with any
     * other dateType only the start falls in range.
     */
    fun initTimes(startDate: String, dateType: String, number: Int){

        val date = DateUtil.date(startDate, "yyyy-MM-dd")

        val c = GregorianCalendar()
        c.time = date

        if(dateType == YEAR){
            c.add(GregorianCalendar.YEAR, number)
        }else if(dateType == MONTH){
            c.add(GregorianCalendar.MONTH, number)
        }else if(dateType == DAY){
            c.add(GregorianCalendar.DATE, number)
        }

        initTimes(date, c)
    }

    fun initTimes(dateType: String, number: Int, hour: Int = 0){

        val c = GregorianCalendar()
        // The start is the current time, pushed forward by hour hours only for DAY, and the end is
        // that shifted time plus number units; DAY, 2, 3 covers three hours ahead to two days
        // after that.
        val now = Date(Date().time + (if(dateType== DAY) hour * 3600 * 1000 else 0))
        c.time = now

        if(dateType == YEAR){
            c.add(GregorianCalendar.YEAR, number)
        }else if(dateType== MONTH){
            c.add(GregorianCalendar.MONTH, number)
        }else if(dateType== DAY){
            c.add(GregorianCalendar.DATE, number)
        }

        initTimes(now, c)
    }

    private fun initTimes(now: Date, calendar: GregorianCalendar){

        // The range includes end. In day steps, a start at 10:00 and an end two days later at
        // 09:00 gives only two days, since the third step lands past end.
        val end = calendar.time.time

        // Paths are only ever added, so call clear() first to drop an earlier range; JsonObject
        // keeps insertion order, so keys appear in time order.
        var index = 0
        var key1 = ""
        var key2 = ""
        var key3 = ""

        // steps by the hour, or by the day when hours are hidden
        for(time in now.time..end step 3600 * 1000L * if(showTime) 1L else 24L){

            index = 0

            // Splits the formatted time into year, month, day and, when hours are shown, hour
            // keys; key1 to key3 hold the path so each level is added under its parent.
            for(key in DateUtil.string(Date(time), "yyyy-MM-dd" + if(showTime)"-HH" else "").split("-")){

                if(index == 0){

                    if(!timeArray.has(key)){
                        timeArray.add(key, JsonObject())
                    }

                    key1 = key
                }

                if(index == 1){

                    val json = timeArray.get(key1).asJsonObject

                    if(!json.has(key)){
                        json.add(key, JsonObject())
                    }

                    key2 = key
                }

                if(index == 2){

                    val json = timeArray.get(key1).asJsonObject.get(key2).asJsonObject

                    if(!json.has(key)){
                        json.add(key, JsonObject())
                    }

                    key3 = key
                }

                if(index == 3){

                    val json = timeArray.get(key1).asJsonObject.get(key2).asJsonObject.get(key3).asJsonObject

                    if(!json.has(key)){
                        // Hours are leaves holding an empty string, which ends the recursion when
                        // wheels are built; without hours the day nodes stay empty objects.
                        json.addProperty(key, "")
                    }
                }

                index ++
            }
        }

        // Rebuilds all wheels from the year down, with reset so indexs takes each first key
        // straight away.
        initTimes(timeArray, 0, true)
    }

    /**
     * Clears the wheel at index and adds a row per key, tagged with the raw key, with only the
     * first row dark. The first key's subtree fills the next wheel recursively, ending at an hour
     * leaf or after an empty day object clears wheel 3. The posted task snaps to the top and
     * confirms row 0 through handleStop.
     */
    private fun initTimes(times: JsonObject, index: Int, reset: Boolean = false){

        val scroll = timesLayout.getChildAt(index) as ScrollView

        val layout = scroll.getChildAt(0) as ViewGroup

        layout.removeAllViews()

        handler.postDelayed({

            scroll.smoothScrollTo(0, 0)

            handleStop(scroll,0, index)
        }, 50)

        var i = 0

        for(key in times.keySet()) {

            val text = TextView(context)
            // Day rows get a relative suffix computed from indexs[0] and indexs[1].
            text.text = key + keys[index] + if(index == 2) createEnd(key) else ""
            text.textSize = 15f
            text.setTextColor(context.getColor(if(i == 0) R.color.black else R.color.black_opacity))
            text.gravity = Gravity.CENTER
            text.tag = key

            val p = LinearLayout.LayoutParams(-1, DensityUtil.dp2px(44f).toInt())
            p.gravity = Gravity.CENTER

            layout.addView(text, p)

            // the first entry fills the next wheel
            if(i == 0) {

                if(reset){
                    indexs[index] = key
                }

                if (times.has(key) && times.get(key).isJsonObject) {

                    val json = times.get(key).asJsonObject

                    initTimes(json, index + 1, reset)
                }
            }

            i++
        }
    }

    /**
     * Builds the date from indexs and day and compares it with today's midnight; a difference of
     * exactly 0, 1 or 2 days picks one of three suffixes, and any other gives none.
     */
    private fun createEnd(day: String): String{

        val now = DateUtil.date(DateUtil.string(Date(), "yyyy-MM-dd"), "yyyy-MM-dd")
        val time = DateUtil.date(indexs[0] + "-" + indexs[1] + "-" + day, "yyyy-MM-dd")

        if(time.time - now.time == 0L) return "(今天)"
        if(time.time - now.time == 3600 * 1000L * 24L) return "(明天)"
        if(time.time - now.time == 3600 * 1000L * 24L * 2) return "(后天)"

        return ""
    }

    /**
     * Only empties the tree; wheels keep their rows until the next initTimes.
     */
    fun clear(){
        timeArray = JsonObject()
    }
}
