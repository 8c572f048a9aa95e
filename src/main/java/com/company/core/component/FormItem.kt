/*
 * Builds a form row view: it inflates R.layout.component_formitem into itself and shows a title,
 * an optional icon, a marker image, an error text and two content views, a read-only TextView and
 * an EditText. The editor flag picks which of the two content views is shown. All appearance is
 * set once in init from XML attributes read by index from R.styleable.Base; after that, callers
 * drive the row through the content setters, the enable methods and the Check error methods. The
 * content setters write both content views and clear needChanged around their own setText, so the
 * listener given to onTextChanged skips those writes.
 */
package com.company.core.component

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.core.util.format00
import com.company.transport.R
import java.util.Locale
import kotlin.math.roundToInt

class FormItem(context: Context, attr: AttributeSet?) : FrameLayout(context, attr),Check {
    /**
     * Set in init when the string at index 10 equals "bold"; the content setters and the text
     * listener apply bold only to non-empty text.
     */
    var bold = false
    /**
     * True when the row shows the EditText instead of the TextView; getValue uses it to pick which
     * view to read.
     */
    var editor = false
    /**
     * Cleared around programmatic setText calls so the onTextChanged callback skips them; the
     * listener sets it back to true after every change.
     */
    var needChanged = true
    /**
     * Raw attribute string: "number" and "onlyNumber" pick a numeric keyboard in init and turn on
     * format00 rewriting in onTextChanged, and any other value does neither.
     */
    var inputType: String? = ""
    init {
        // Inflating with a null parent drops the layout root's own layout params, so explicit
        // MATCH_PARENT by WRAP_CONTENT params, centred vertically, are passed to addView.
        val rootView = LayoutInflater.from(context).inflate(R.layout.component_formitem,null)
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        addView(rootView,layoutParams)
        init(rootView,attr)
    }
    private fun init(rootView: View, attr: AttributeSet?){
        // Attributes are read by their index in R.styleable.Base
        val typedArray = context.obtainStyledAttributes(attr,R.styleable.Base)
        val title = typedArray.getString(32)
        val titleColor = typedArray.getColor(33,0)
        rootView.findViewById<TextView>(R.id.tx_title).text = title
        rootView.findViewById<TextView>(R.id.tx_title).setTextColor(titleColor)
        val resId = typedArray.getResourceId(20,0)
        // A zero resource id means the attribute is absent, and the icon is removed from layout
        // with GONE.
        if(resId != 0){
            rootView.findViewById<ImageView>(R.id.im_icon).setBackgroundResource(resId)
            rootView.findViewById<ImageView>(R.id.im_icon).visibility = View.VISIBLE
        }else{
            rootView.findViewById<ImageView>(R.id.im_icon).visibility = View.GONE
        }
        val placeholder = typedArray.getString(30)
        rootView.findViewById<TextView>(R.id.tx_content).hint = placeholder
        // When the attribute is absent or true, title and content are centred vertically; only an
        // explicit false pins both to the top, with the content aligned right and the title left.
        if(!typedArray.hasValue(38)){
            val layoutParams = rootView.findViewById<TextView>(R.id.tx_title).layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            val layoutParams2 = rootView.findViewById<TextView>(R.id.tx_content).layoutParams as LinearLayout.LayoutParams
            layoutParams2.gravity = Gravity.CENTER_VERTICAL
        }else if(typedArray.getBoolean(38,false)){
            val layoutParams = rootView.findViewById<TextView>(R.id.tx_title).layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            val layoutParams2 = rootView.findViewById<TextView>(R.id.tx_content).layoutParams as LinearLayout.LayoutParams
            layoutParams2.gravity = Gravity.CENTER_VERTICAL
        }else{
            val layoutParams = rootView.findViewById<TextView>(R.id.tx_title).layoutParams as LinearLayout.LayoutParams
            layoutParams.gravity = Gravity.TOP
            val layoutParams2 = rootView.findViewById<TextView>(R.id.tx_content).layoutParams as LinearLayout.LayoutParams
            layoutParams2.gravity = Gravity.TOP
            rootView.findViewById<TextView>(R.id.tx_content).gravity = Gravity.TOP or Gravity.RIGHT
            rootView.findViewById<TextView>(R.id.tx_title).gravity = Gravity.TOP or Gravity.LEFT
        }

        // Runs after the alignment branch, so "left" overrides the right alignment set there and
        // gives top-left content in every case.
        if(typedArray.hasValue(29) && typedArray.getString(29) == "left"){
            rootView.findViewById<TextView>(R.id.tx_content).gravity = Gravity.TOP or Gravity.LEFT
        }
        if(typedArray.getBoolean(1,false)){
            rootView.findViewById<ImageView>(R.id.im_attent).visibility = View.VISIBLE
        }
       editor = typedArray.getBoolean(13,false)
        if(editor){
            rootView.findViewById<EditText>(R.id.et_content).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.tx_content).visibility = View.GONE
        }

        rootView.findViewById<EditText>(R.id.et_content).hint = placeholder
        // The default of 1 means a row without the attribute shows one line ending in an ellipsis;
        // 0 or a negative value leaves the TextView's inflated line settings.
        val maxLine = typedArray.getInt(25,1)
        if(maxLine>=1){
            rootView.findViewById<TextView>(R.id.tx_content).setLines(maxLine)
            rootView.findViewById<TextView>(R.id.tx_content).ellipsize = TextUtils.TruncateAt.END
        }
        // Runs after the line limit, so it replaces the END ellipsis with START and keeps the tail
        // of long text visible.
        if (typedArray.getBoolean(14,false)){
            rootView.findViewById<TextView>(R.id.tx_content).ellipsize = TextUtils.TruncateAt.START
        }
        DensityUtil.init(context)
        val height = typedArray.getDimension(28,0f)
        if(height>0){
            // The attribute height less 16dp: if dp2px(16f) gives 32 px, a 120 px height sets the
            // inner layout to 88 px.
            rootView.findViewById<LinearLayout>(R.id.layout).layoutParams.height =  (height - DensityUtil.dp2px(16f)).roundToInt()
        }
        // When false, the container loses its horizontal padding
        if(!typedArray.getBoolean(2,true)){
            // Top and bottom padding are kept by reading them back from the same parent.
            rootView.findViewById<LinearLayout>(R.id.layout).parent.let {
                (it as View).setPadding(0,it.paddingTop,0,it.paddingBottom)
            }
        }
        // Compared after upper-casing, so "vertical" and "Vertical" both match; any other value
        // leaves the inflated orientation.
        val orientation = typedArray.getString(37)
        orientation?.apply {
            if(isNotEmpty()){
                if(this.uppercase(Locale.getDefault()) == "HORIZONTAL"){
                    rootView.findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.HORIZONTAL
                }
                if(this.uppercase(Locale.getDefault()) == "VERTICAL"){
                    rootView.findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.VERTICAL
                    // In vertical mode the title gets wrap_content height, and both content views
                    // drop their side margins and align left through vertical().
                    rootView.findViewById<TextView>(R.id.tx_title).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    rootView.findViewById<TextView>(R.id.tx_content).vertical()
                    rootView.findViewById<EditText>(R.id.et_content).vertical()
                }
            }
        }
        inputType = typedArray.getString(24)
        if(inputType.isNullOrEmpty()){
            rootView.findViewById<EditText>(R.id.et_content).inputType = InputType.TYPE_CLASS_TEXT
        }else if(inputType == "number"){
            rootView.findViewById<EditText>(R.id.et_content).inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
        }else if(inputType == "onlyNumber"){
            rootView.findViewById<EditText>(R.id.et_content).inputType = InputType.TYPE_CLASS_NUMBER
        }

        bold = typedArray.getString(10) == "bold"
        val horizontal = typedArray.getBoolean(26,true)
        // Removes the parent's side margins; the params are assigned back, not only mutated, so
        // the change requests a new layout.
        if(!horizontal){
            (rootView.findViewById<LinearLayout>(R.id.layout).parent as View).let {
                val f = it.layoutParams as LayoutParams
                f.leftMargin = 0
                f.rightMargin = 0
                it.layoutParams = f
            }
        }
        // Every attribute is read before recycle, since the TypedArray must not be used after it;
        // the Int.MAX_VALUE default leaves the length unlimited in practice.
        val textLength = typedArray.getInt(27,Int.MAX_VALUE)
        typedArray.recycle()
        rootView.findViewById<EditText>(R.id.et_content).filters = arrayOf(InputFilter.LengthFilter(textLength))
    }

    /**
     * Changes the layout params object in place without assigning it back; here it runs during
     * init, before the first layout pass.
     */
    private fun TextView.vertical(){
        gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
        val layoutParams = this.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = 0
        layoutParams.rightMargin = 0
    }

    fun setTitle(title: String){
        findViewById<TextView>(R.id.tx_title).text = title
    }

    /**
     * Writes the text to both content views so either mode shows it; text containing a newline
     * turns on 1.5x line spacing, and later calls without a newline leave that spacing as it is.
     */
    fun setContent(content: CharSequence){
        findViewById<TextView>(R.id.tx_content).text = content
        // Suppresses the callback for the setText below only; the flag is set back right after
        // it, also when no onTextChanged listener is registered yet.
        needChanged = false
        findViewById<EditText>(R.id.et_content).setText(content)
        needChanged = true
        if(content.contains("\n")){
            findViewById<TextView>(R.id.tx_content).setLineSpacing(0f, 1.5f)
        }
        // Bold applies only to non-empty text with the bold flag set; every other call resets both
        // views to normal.
        if(content.isNotEmpty() && bold){
            findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }else{
            findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }
    }

    /**
     * The TextView shows content followed by end, so "12.5" and "kg" give "12.5kg", while the
     * EditText receives only content.
     */
    fun setContentVisible(content: String, end: String){
        findViewById<TextView>(R.id.tx_content).text = "$content$end"
        needChanged = false
        findViewById<EditText>(R.id.et_content).setText(content)
        needChanged = true
        // Only exact strings match: "", "0", "0.0" and "0.00" hide the whole row, whereas "0.000"
        // or " 0" leave it visible.
        if(content.isEmpty() || content == "0" || content == "0.00" || content == "0.0"){
            this.visibility = View.GONE
            findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }else{
            this.visibility = View.VISIBLE
            val style = if(bold) Typeface.BOLD else Typeface.NORMAL
            findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(style)
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(style)
        }
    }

    fun setPlaceholder(hint: String){
        findViewById<EditText>(R.id.et_content).hint = hint
        findViewById<TextView>(R.id.tx_content).hint = hint
    }

    /**
     * Always reads the TextView, even in editor mode; getValue is the one that returns typed text.
     */
    fun getContent(): String{
        return findViewById<TextView>(R.id.tx_content).text.toString()
    }

    // Property form of getContent() and setContent(), as the publish screens call them.
    var content: String
        /**
         * The JvmName annotations keep these accessors from clashing on the JVM with the explicit
         * getContent and setContent functions.
         */
        @JvmName("getContentProperty") get() = getContent()
        @JvmName("setContentProperty") set(text) = setContent(text)

    fun setIconClick(request:() -> Unit){
        findViewById<ImageView>(R.id.im_icon).onClick {
            request()
        }
    }

    /** getValue() read with property syntax: item.value */
    val value: String
        /**
         * Renamed so it does not clash on the JVM with the explicit getValue function.
         */
        @JvmName("getValueProperty") get() = getValue()

    fun getValue(): String{
        return if(editor){
            findViewById<EditText>(R.id.et_content).text.toString()
        }else{
            findViewById<TextView>(R.id.tx_content).text.toString()
        }
    }

    fun onTextChanged(request: (String) -> Unit){
        findViewById<EditText>(R.id.et_content).onTextChanged {
           // Skips the callback only while a content setter is writing text; the reset below means
           // just that one suppressed change is skipped.
           if(needChanged){
               request(it)
           }
            needChanged = true
            // For the two numeric input types the text passes through format00; when the result v
            // differs, it replaces the field text and the cursor moves to its end so typing
            // continues after it.
            if (inputType == "number" || inputType == "onlyNumber"){
                it.format00(findViewById<EditText>(R.id.et_content)){ v ->
                    if (v != it){
                        findViewById<EditText>(R.id.et_content).setText(v)
                        findViewById<EditText>(R.id.et_content).setSelection(v.length)
                    }
                }
            }
            // Empty text goes back to normal; non-empty text becomes bold only with the bold flag,
            // and with the flag off it keeps its current typeface.
            if(it.isEmpty()){
                findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }else if(bold){
                findViewById<EditText>(R.id.et_content).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }
        }
    }

    /**
     * Shows the text in the row's error view; hideError removes that view from layout again.
     */
    override fun showError(text: String) {
        findViewById<TextView>(R.id.tx_error).text = text
        findViewById<TextView>(R.id.tx_error).visibility = View.VISIBLE
    }

    override fun hideError() {
        findViewById<TextView>(R.id.tx_error).visibility = View.GONE
    }

    override fun getTitle(): String {
        return findViewById<TextView>(R.id.tx_title).text.toString()
    }

    /**
     * Greys both content views and disables this container; unlike setEnableFalse, it does not
     * change the EditText's own enabled state.
     */
    fun setDisable(){
        findViewById<TextView>(R.id.tx_content).setTextColor(context.getColor(R.color.gray_3))
        findViewById<EditText>(R.id.et_content).setTextColor(context.getColor(R.color.gray_3))
        isEnabled = false
    }

    /**
     * Disables both the EditText and this container; setEnableTrue reverses both but does not
     * restore the grey colours set by setDisable.
     */
    fun setEnableFalse(){
        findViewById<EditText>(R.id.et_content).isEnabled = false
        isEnabled = false
    }

    fun setEnableTrue(){
        findViewById<EditText>(R.id.et_content).isEnabled = true
        isEnabled = true
    }

    /**
     * 设置输入框左边距
     * */
    fun setEditLeft(left: Float){
        // left is in dp and converted by DensityUtil.dp2px; the params object is changed in place,
        // so the margin takes effect at the next layout pass.
        val layoutParams = findViewById<EditText>(R.id.et_content).layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = DensityUtil.dp2px(left)
    }

    /**
     * Gives callers the EditText itself, for listeners or settings this class does not wrap.
     */
    fun getEditView(): EditText{
        return findViewById<EditText>(R.id.et_content)
    }
}
