/*
 * A form row view that shows a title, an optional label and a content value, either as read-only
 * text or in an editable field. Which one is used is decided once from the styled attributes.
 * Setup reads the Base styleable array and configures both content views, then recycles the array
 * before wiring the edit listeners. Callers push values with setContent, which writes both views,
 * so getValue reads the same text whichever one is shown. Changes come back through the request
 * and blur callbacks. The needChanged flag links setContent to the text listener: a false value
 * silences one request call, after which the listener resets it.
 */
package com.company.core.component

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.core.util.format00
import com.company.transport.R
import kotlinx.android.synthetic.main.component_formlabel.view.*
import kotlin.math.roundToInt

class FormLabel
constructor(
    context: Context,
    attrs: AttributeSet?
) :
    FrameLayout(context, attrs),Check {
    // Fixed from the attributes during setup; it decides which content view is visible and which
    // one getValue reads.
    var editor = false
    var request: ((String) -> Unit)? = null
    var blur: ((String) -> Unit)? = null
    var bold = false
    // The text listener resets this to true after every change, so a false from setContent
    // silences only one request call.
    var needChanged = true
    var inputType: String? = ""
    // Zero or less turns off the upper clamp in the text listener.
    var maxNumber = 0

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.component_formlabel, null)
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
        val titleColor = array.getColor(33, context.getColor(R.color.black))
        view.tx_title.text = title
        view.tx_title.setTextColor(titleColor)

        val hint = array.getString(30)
        view.tx_content.hint = hint

        view.et_content.hint = hint

        // vertically centre title and content
        if (array.getBoolean(38, false)) {
            (view.tx_title.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL
            (view.tx_content.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL
        }

        // A missing or empty label attribute hides tx_label; setLabel can show it again later.
        array.getString(7)?.let {
            if (it.isNotEmpty()) {
                view.tx_label.text = it
            } else {
                view.tx_label.visibility = View.GONE
            }
        } ?: run { view.tx_label.visibility = View.GONE }

        val contentColor = array.getColor(8, context.getColor(R.color.black))

        view.tx_content.setTextColor(contentColor)

        view.et_content.setTextColor(contentColor)


        if (array.getBoolean(31, false)) {
            view.tx_remove.visibility = View.VISIBLE
        }

        editor = array.getBoolean(13, false)

        if (editor) {
            view.et_content.visibility = View.VISIBLE
            view.tx_content.visibility = View.GONE
        }

        view.et_content.hint = hint

        inputType = array.getString(24)


        // Only the exact values number and onlyNumber are recognised, and number also allows a
        // decimal point; any other non-empty value keeps the input type from the layout.
        if (inputType.isNullOrEmpty()) {
            view.et_content.inputType = InputType.TYPE_CLASS_TEXT
        } else if (inputType == "number") {
            view.et_content.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }else if(inputType=="onlyNumber"){
            view.et_content.inputType=InputType.TYPE_CLASS_NUMBER
        }

        // Initialised here so that dp2px can be used below.
        DensityUtil.init(context)

        val height = array.getDimension(28, 0F)

        // The given height is cut by 16dp before it is applied to the inner layout, e.g. 150px
        // with dp2px(16F) at 48px gives 102. Zero or a missing attribute keeps the layout's own
        // height.
        if (height > 0) {
            view.layout.layoutParams.height =
                (height - DensityUtil.dp2px(16F)).roundToInt()
        }

        // drop the horizontal padding of the container
        if (!array.getBoolean(2, true)) {
            val parent = view.layout.parent as View
            parent.setPadding(
                0,
                parent.paddingTop,
                0,
                parent.paddingBottom
            )
        }

        array.getString(37)?.let {
            if (it.isNotEmpty()) {
                // The value is compared upper-cased, so any letter case matches; other values
                // leave the inflated orientation unchanged.
                if (it.toUpperCase() == "HORIZONTAL") {
                    view.layout.orientation = LinearLayout.HORIZONTAL
                }
                if (it.toUpperCase() == "VERTICAL") {
                    view.layout.orientation = LinearLayout.VERTICAL
                    view.tx_title.layoutParams.height = LayoutParams.WRAP_CONTENT
                    (view.tx_content as TextView).vertical()
                    (view.et_content as TextView).vertical()
                }
            }
        }

        // Only the exact string bold turns bold on. The label becomes bold at once, the content
        // only while it is non-empty.
        bold = array.getString(10) == "bold"
        // The array is recycled here, so no attribute may be read after this point.
        array.recycle()

        if (bold) {
            view.tx_label.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }

        // request gets the new text unless setContent passed needChanged as false; the flag is
        // then set back to true for the next change.
        et_content.onTextChanged {
            if (needChanged) {
                request?.let { callback ->
                    callback(it)
                }
            }
            needChanged = true

            if (inputType == "number" || inputType == "onlyNumber") {
                // For the numeric input types the text is passed through format00. The result is
                // written back, with the cursor moved to the end, only when it differs from the
                // current text.
                it.format00(et_content) { v ->
                    if (v != it) {
                        et_content.setText(v)
                        et_content.setSelection(v.length)
                    }
                }
            }

            if (it.isNotEmpty() && bold) {
                et_content.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                view.tx_content.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                et_content.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                view.tx_content.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            // Clamps the value to maxNumber, e.g. with maxNumber 100, typing 150 replaces the text
            // with 100. Text that is not a valid double, such as a lone dot, throws and is left as
            // it is.
            if(it.isNotEmpty()&&maxNumber>0){
                try {
                    if(it.toDouble()>maxNumber){
                        et_content.setText(maxNumber.toString())
                        et_content.setSelection(et_content.text.length)
                    }
                }catch (e:Exception){
                    // not a number, leave the text as it is
                }
            }
        }

        // blur receives the current editor text each time the field loses focus.
        et_content.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                blur?.let {
                    it(et_content.text.toString())
                }
            }
        }
    }


    fun setLabel(label: String) {
        tx_label.text = label
        tx_label.visibility = View.VISIBLE
    }

    /** getValue() read with property syntax: item.value */
    val value: String
        // The getter gets its own JVM name because otherwise it would also compile to getValue()
        // and clash with the function below.
        @JvmName("getValueProperty") get() = getValue()

    fun getValue(): String {
        return if (editor) {
            et_content.text.toString()
        } else {
            tx_content.text.toString()
        }
    }

    fun onTextChanged(request: (String) -> Unit) {
        this.request = request
    }

    fun onBlur(request: (String) -> Unit) {
        this.blur = request
    }

    // Writes both content views so that getValue sees the value whichever one is visible. Passing
    // false for needChanged skips the request callback for the edit this causes.
    fun setContent(content: String, needChanged: Boolean = true) {
        this.needChanged = needChanged
        et_content.setText(content)
        tx_content.text = content

        if (content.isNotEmpty() && bold) {
            et_content.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            tx_content.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {
            et_content.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            tx_content.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }
    }

    // Compares against the editor text and, only when it differs, sets the content without firing
    // request, so pushing a value already shown does nothing.
    fun setContentIfNotEqual(content:String) {
        if(et_content.text.toString()!=content){
            setContent(content,false)
        }
    }

    fun setPlaceholder(hint: String) {
        et_content.hint = hint
        tx_content.hint = hint
    }

    fun setTitle(title: String) {
        tx_title.text = title
    }

    fun setRemove(request: () -> Unit) {
        tx_remove.onClick {
            request()
        }
    }

    // Only enables or disables the field; it leaves the editor flag, and so the view that getValue
    // reads, unchanged.
    fun setCanEditor(editor: Boolean) {
        et_content.isEnabled = editor
    }

    // Used for the vertical orientation: aligns the text left and removes the horizontal margins,
    // which assumes the view sits in a LinearLayout.
    private fun TextView.vertical() {
        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        val params = layoutParams as LinearLayout.LayoutParams
        params.leftMargin = 0
        params.rightMargin = 0
    }

    fun getEditText():EditText{
        return et_content
    }

    fun setMax(number:Int){
        maxNumber=number
    }

    override fun showError(text: String) {
        tx_error.text=text
        tx_error.visibility=View.VISIBLE
    }

    override fun hideError() {
        tx_error.visibility=View.GONE
    }

    override fun getTitle(): String {
        return tx_title.text.toString()
    }

    // Property form of setPlaceholder(), as the publish screens call it.
    var placeholder: String
        // The separate JVM names keep these accessors from clashing with setPlaceholder(String); a
        // null hint reads as an empty string.
        @JvmName("getPlaceholderProperty") get() = et_content.hint?.toString() ?: ""
        @JvmName("setPlaceholderProperty") set(hint) = setPlaceholder(hint)
}
