/*
 * Renders a row of selectable text options from a JSON array of objects with text and value
 * fields, highlights the chosen one and reports its value. Styled attributes set the title,
 * height, orientation and an optional initial option array. setOptions then rebuilds the option
 * views, greys out entries by a permission list of matching length, and selects the first option.
 * Every selection goes through callBack, which highlights the view, stores its value in result and
 * notifies the request listener. Taps and setValue call clear first, so only the new choice stays
 * highlighted.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.company.core.util.DensityUtil
import com.company.core.util.getString
import com.company.transport.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import kotlin.math.roundToInt

class FormSelect constructor(context: Context, attr: AttributeSet?):FrameLayout(context,attr) {
    /**
     * Value of the selected option; null until an option is first selected, and left unchanged
     * when setValue finds no match.
     */
    var result:String? = null
    /**
     * Listener given the selected value, the option's displayed text and whether a tap caused the
     * change; only callBack invokes it.
     */
    var request:((result:Any,text:String,isClick:Boolean)->Unit)? = null
    /**
     * Parsed option list; being lateinit, setCallback, setValue and setEnablePermission need
     * options set first, from the attribute or from setArrayString.
     */
    lateinit var array: JsonArray
    /**
     * Per-option enabled flags, applied only when the list is exactly as long as the option array;
     * false entries get the disabled look.
     */
    var issueWayPermission: ArrayList<Boolean>? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.component_formselect, null)
        addView(view)
        init(view,attr)
    }

    private fun init(root:View,attr: AttributeSet?){
        // Values are read from the Base styleable by index; the option string is read before
        // recycle and parsed after, since the typed array must not be used once recycled.
        val typeArray = context.obtainStyledAttributes(attr, R.styleable.Base)
        val title = typeArray.getString(32)
        val lableColor = typeArray.getColor(33, 0)
        root.findViewById<TextView>(R.id.tx_title).setText(title)
        root.findViewById<TextView>(R.id.tx_title).setTextColor(lableColor)

        val hint = typeArray.getString(30)
        root.findViewById<TextView>(R.id.tx_title).hint = hint

        val alignCenter = typeArray.getBoolean(38, false)
        if (alignCenter){
            val layoutParams = root.findViewById<TextView>(R.id.tx_title).layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.CENTER_VERTICAL
        }

        val heightView = typeArray.getDimension(28,0F)
        if (heightView>0)
        // The row is resized only for a positive attribute; if DensityUtil.dp2px(16F) returned 32,
        // a 120.4 px attribute would give a row height of 88.
        root.findViewById<LinearLayout>(R.id.layout).layoutParams.height = (heightView-DensityUtil.dp2px(16F)).roundToInt()
        val orientation = typeArray.getString(37)
        if (!orientation.isNullOrEmpty()) {
            // Orientation matches case-insensitively, so "vertical" and "Vertical" both work; any
            // other value keeps the inflated orientation.
            when(orientation.uppercase(Locale.getDefault())){
                "HORIZONTAL" -> {
                    root.findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.HORIZONTAL
                }
            }
            when(orientation.uppercase(Locale.getDefault())){
                "VERTICAL" -> {
                    root.findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.VERTICAL
                    // In vertical mode the title wraps its height and the option row is pulled to
                    // the left edge.
                    root.findViewById<TextView>(R.id.tx_title).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    val layout = root.findViewById<LinearLayout>(R.id.ly_content)
                    vertical(layout)
                }
            }
        }
        val arrayString = typeArray.getString(0)
        typeArray.recycle()
        if (!arrayString.isNullOrEmpty()) {
            // Parsing fails unless the string is a JSON array; each element is later read as an
            // object with text and value fields.
            val array = JsonParser.parseString(arrayString).asJsonArray
            // Passing null ignores any permission list, so all options start enabled.
            setOptions(array,null)
        }
    }

    /**
     * Throws if no option has been selected yet, because result is unwrapped with !!.
     */
    fun getValue() = this.result!!

    private fun vertical(v:View){
        // LayoutParams here is FrameLayout's, so ly_content must sit directly inside a
        // FrameLayout.
        val layoutParams = v.layoutParams as LayoutParams
        layoutParams.leftMargin = 0
        layoutParams.rightMargin = 0
        layoutParams.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
    }

    fun setCallback(request:(result:Any,text:String,isClick:Boolean)->Unit){
        this.request = request
        // setOptions already sets result, so this immediate first-option callback runs only when
        // no option is selected; with no options yet set it throws on the lateinit array.
        if (result == null) {
            val view =
                findViewById<LinearLayout>(R.id.ly_content).getChildAt(0) as TextView
            callBack(view, array[0].asJsonObject, false)
        }
    }

    private fun setOptions(array: JsonArray,issueWayPermission : ArrayList<Boolean>?){
        // DensityUtil is initialized before dp2px is used for the margins below.
        DensityUtil.init(context)
        this.array = array
        // Clearing first makes repeated calls replace the options instead of appending.
        findViewById<LinearLayout>(R.id.ly_content).removeAllViews()
        for ((i,a) in array.withIndex()){
            val view = LayoutInflater.from(context).inflate(R.layout.component_select, null)
            val textView = view.findViewById<TextView>(R.id.tx_title)
            textView.text = a.asJsonObject["text"].asString
            if (issueWayPermission != null && issueWayPermission.size == array.size() && !issueWayPermission[i]) {
                textView.isEnabled = false
                textView.setTextColor(context.getColor(R.color.black_80))
                textView.setBackgroundResource(R.drawable.bk_gray_corner2_disable)
                findViewById<LinearLayout>(R.id.ly_content).addView(textView)
            }else{
                textView.isEnabled = true
                findViewById<LinearLayout>(R.id.ly_content).addView(textView)
            }
            val layoutParams = textView.layoutParams as LinearLayout.LayoutParams
            // Options after the first get a 12 dp gap; the first is selected and reported with
            // isClick false, so every rebuild resets the choice to it.
            if (i > 0) {
                layoutParams.leftMargin = DensityUtil.dp2px(12F)
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                this.result = a.asJsonObject["value"].asString
                callBack(textView, a.asJsonObject,false)
            }
            textView.onClick {
                // isEnabled here is the FormSelect's own flag, set by setEnableFalse and
                // setEnableTrue, so disabling the component blocks selection by tap.
                if (isEnabled) {
                    clear()
                    callBack(it as TextView, a.asJsonObject,true)
                }
            }
        }
    }

    private fun callBack(v:TextView,a:JsonObject,isClick:Boolean){
        // Only v is highlighted; callers reset the other options with clear beforehand when
        // needed.
        v.setBackgroundResource(R.drawable.bk_blue_corner_solid2)
        v.setTextColor(context.getColor(R.color.blue))
        this.result = a["value"].asString
        request?.let { it(result!!,v.text.toString(),isClick) }
    }

    private fun clear() {
        // i follows the child index so that it lines up with issueWayPermission.
        var i = 0
        findViewById<LinearLayout>(R.id.ly_content).children.forEach {
            // issueWayPermission is indexed per child, and as in setOptions it applies only when
            // it has exactly as many entries as there are options.
            if (issueWayPermission != null && issueWayPermission!!.size == array.size()) {
                if (!issueWayPermission!![i]){
                    it.setBackgroundResource(R.drawable.bk_gray_corner2_disable)
                    (it as TextView).setTextColor(context.getColor(R.color.black_80))
                }else{
                    it.setBackgroundResource(R.drawable.bk_gray_corner4)
                    (it as TextView).setTextColor(context.getColor(R.color.black))
                }
            }else{
                it.setBackgroundResource(R.drawable.bk_gray_corner4)
                (it as TextView).setTextColor(context.getColor(R.color.black))
            }
            i ++
        }
    }

    fun setValue(value:Any){
        if (value.toString().isNotEmpty()) {
            clear()
            // Values compare as strings, so 3 matches an option whose value is "3". The first
            // match is selected and the method returns. With no match, every option stays
            // unhighlighted while result keeps its old value.
            array.forEachIndexed { index, jsonElement ->
                if (getString(jsonElement.asJsonObject, "value") == value.toString()) {
                    val view = findViewById<LinearLayout>(R.id.ly_content).getChildAt(index) as TextView
                    callBack(view, jsonElement.asJsonObject, false)
                    return
                }
            }
        }else{
            // An empty value selects the first option.
            clear()
            val view = findViewById<LinearLayout>(R.id.ly_content).getChildAt(0) as TextView
            callBack(view, array[0].asJsonObject, false)
        }
    }

    fun setArrayString(arrayString:String?,issueWayPermission: ArrayList<Boolean>?){
        // Stored before rebuilding, so later clear calls use the same permission list.
        this.issueWayPermission = issueWayPermission
        if (!arrayString.isNullOrEmpty()){
            val array = JsonParser.parseString(arrayString).asJsonArray
            setOptions(array, issueWayPermission)
        }
    }

    fun setEnablePermission(issueWayPermission: ArrayList<Boolean>?) {
        this.issueWayPermission = issueWayPermission
        // Rebuilds from the current array, which resets the selection to the first option and
        // calls the listener with isClick false.
        setOptions(array, issueWayPermission)
    }

    fun setEnableFalse() {
        // Option taps check this flag; the option views keep their own enabled state.
        this.isEnabled = false
    }

    fun setEnableTrue() {
        this.isEnabled = true
    }
}

// Property form of getValue(), as callers write it.
val FormSelect.value: String get() = getValue()
