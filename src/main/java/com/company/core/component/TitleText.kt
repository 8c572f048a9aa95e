/*
 * Compound view that inflates a layout with a title text and a content text inside a LinearLayout,
 * then styles both from the Base styleable, read by numeric index. Setup runs once from the
 * constructor, in order: inflate, addView, then parse attributes (text, color, size, bold weight,
 * alignment, orientation, hint and end suffix). Later, callers change text through the setters.
 * setContent uses the stored end suffix, and setContentVisible can hide the whole view.
 */
package com.company.core.component

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.transport.R
import kotlinx.android.synthetic.main.component_title_text.view.*

class TitleText(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    // Suffix that setContent appends; an empty value appends nothing. It is set from the end
    // attribute or from setEndString.
    var end = ""

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.component_title_text, null)
        // The child must be added before init runs, because the synthetic tx_title, tx_content and
        // layout accessors search this view's hierarchy.
        addView(view)
        init(view, attrs)
    }

    private fun init(root: View, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Base)
        val title = typedArray.getString(32)
        val titleColor = typedArray.getColor(33, 0x66cc)
        val titleSize = typedArray.getDimension(35, 0f)
        val titleWeight = typedArray.getString(36)
        tx_title.text = title
        tx_title.setTextColor(titleColor)
        tx_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        // Only the exact value "bold" switches the typeface; any other weight keeps the inflated
        // one.
        if (!titleWeight.isNullOrEmpty() && titleWeight == "bold") {
            tx_title.setTypeface(null, Typeface.BOLD)
        }

        val content = typedArray.getString(7)
        val contentTextColor = typedArray.getColor(8, 0x66cc)
        val contentTextSize = typedArray.getDimension(9, 0f)
        val contentWeight = typedArray.getString(10)
        tx_content.text = content
        tx_content.setTextColor(contentTextColor)
        tx_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize)
        if (!contentWeight.isNullOrEmpty() && contentWeight == "bold") {
            tx_content.setTypeface(null, Typeface.BOLD)
        }

        val align = typedArray.getString(16)
        // A null or unlisted align value leaves both views' gravity as inflated.
        when (align) {
            "top" -> {
                setGravity(tx_title, Gravity.TOP)
                setGravity(tx_content, Gravity.TOP)
            }
            "left" -> {
                setGravity(tx_title, Gravity.LEFT)
                setGravity(tx_content, Gravity.LEFT)
            }
            "right" -> {
                setGravity(tx_title, Gravity.LEFT)
                setGravity(tx_content, Gravity.RIGHT)
            }
            "center" -> {
                setGravity(tx_title, Gravity.CENTER)
                setGravity(tx_content, Gravity.CENTER)
            }
            "rightAll" -> {
                setGravity(tx_title, Gravity.RIGHT)
                setGravity(tx_content, Gravity.RIGHT)
            }
        }

        DensityUtil.init(context)
        val orientation = typedArray.getString(29)
        if (!orientation.isNullOrEmpty()) {
            // Matching is case-insensitive, so "horizontal" also applies; other values leave the
            // orientation unchanged.
            when (typedArray.getString(29)?.toUpperCase()) {
                "VERTICAL" -> {
                    layout.orientation = LinearLayout.VERTICAL
                }
                "HORIZONTAL" -> {
                    layout.orientation = LinearLayout.HORIZONTAL
                    val ll = tx_content.layoutParams as LinearLayout.LayoutParams
                    ll.topMargin = 0
                    ll.leftMargin = DensityUtil.dp2px(0f)
                    // Weight 1 lets the content take the width left after the title in the
                    // horizontal row.
                    ll.weight = 1f
                }
            }
        }

        val hint = typedArray.getString(30)
        tx_content.hint = hint

        if (typedArray.hasValue(R.styleable.Base_end)) {
            end = typedArray.getString(R.styleable.Base_end)!!
        }
        typedArray.recycle()
    }

    // Sets both the text gravity inside the view and its placement in the parent. The cast
    // requires the TextView's parent to be a LinearLayout.
    private fun setGravity(v: TextView, t: Int) {
        v.gravity = t
        val p = v.layoutParams  as LinearLayout.LayoutParams
        p.gravity = t
        v.layoutParams = p
    }

    fun setTitle(title: CharSequence) {
        tx_title.text = title
    }

    fun setContent(content: String?) {
        // Example: content "12" with end "kg" shows "12kg"; with an empty end it shows "12".
        tx_content.text = "$content${if (end.isNotEmpty()) end else ""}"
    }

    fun setContentVisible(content: String) {
        tx_content.text = content
        // Hides the whole component, not just the content, for an empty string or "0", "0.0" or
        // "0.00". "0.000" stays visible.
        visibility = if (content.isEmpty() || content == "0" || content == "0.00" || content == "0.0") GONE else VISIBLE
    }

    fun setContentVisible(content: String, end: String) {
        // Uses the given suffix instead of the end field. Visibility tests content alone, so "0"
        // with suffix "kg" still hides the view.
        tx_content.text = "$content${end}"
        visibility = if (content.isEmpty() || content == "0" || content == "0.00" || content == "0.0") GONE else VISIBLE
    }

    fun setContentHtml(content: CharSequence){
        tx_content.text = content
    }

    fun setContentColor(color: Int){
        tx_content.setTextColor(color)
    }

    fun setEndString(end: String){
        this.end = end
    }

}
