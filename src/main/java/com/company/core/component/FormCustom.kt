/*
 * Builds one form row from a fixed inflated layout holding a title, a content text, an error text
 * and a container, then styles it from the Base attributes during construction. Once XML inflation
 * finishes, the child declared for this view in XML is moved into that container. Callers read and
 * set the content and title, attach click handlers, and use the Check methods to show or hide an
 * error line. The bold flag, read once in init, decides the typeface on each later setContent
 * call.
 */
package com.company.core.component

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.transport.R
import kotlin.math.roundToInt

class FormCustom(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Check {

    /**
     * Set from textStyle during construction and read only by setContent, so changing it affects
     * only later setContent calls.
     */
    var bold: Boolean = false

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.component_formcustom, null)
        addView(root)
        // Runs in the constructor before any XML children are added, so every findViewById here
        // sees only views from the inflated layout.
        init(root, attrs)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // move the child declared in XML into the custom container
        val childInput = getChildAt(1)
        removeView(childInput)
        findViewById<FrameLayout>(R.id.ly_custom).addView(childInput)
    }

    /**
     * @param root = inflated component layout
     * @param attrs = attributes declared for FormCustom
     */
    private fun init(root: View, attrs: AttributeSet?) {
        // Every attribute must be read before the recycle at the end of init.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Base)

        val titleName: String? = typedArray.getString(R.styleable.Base_title)
        findViewById<TextView>(R.id.tx_title).text = titleName
        // Without titleColor the title text is drawn transparent.
        val color = typedArray.getColor(R.styleable.Base_titleColor, Color.TRANSPARENT)
        findViewById<TextView>(R.id.tx_title).setTextColor(color)

        val hint: String? = typedArray.getString(R.styleable.Base_hint)
        findViewById<TextView>(R.id.tx_content).hint = hint


        val defaultGravity = typedArray.getBoolean(R.styleable.Base_gravityCenter, false)
        if (defaultGravity) {
            val layoutParamsTitle = findViewById<TextView>(R.id.tx_title).layoutParams as LinearLayout.LayoutParams
            layoutParamsTitle.gravity = Gravity.CENTER_VERTICAL
            val layoutParamsValue = findViewById<TextView>(R.id.tx_content).layoutParams as LinearLayout.LayoutParams
            layoutParamsValue.gravity = Gravity.CENTER_VERTICAL
        }

        // Must run before dp2px below.
        DensityUtil.init(context)

        val height = typedArray.getDimension(R.styleable.Base_minHeight, 0f)
        // The default 0 leaves the inflated height unchanged; e.g. 128px minus a dp2px(16f) result
        // of 32 sets the inner layout to 96px.
        if (height > 0) {
            val dimens = DensityUtil.dp2px(16f)
            findViewById<LinearLayout>(R.id.layout).layoutParams.height = (height - dimens).roundToInt()
        }

        val bg = typedArray.getBoolean(R.styleable.Base_bg, true)
        // Drops only the side padding of the inner layout's parent, keeping its top and bottom
        // padding.
        if (bg == false) {
            val parent = findViewById<LinearLayout>(R.id.layout).parent as View
            parent.setPadding(0, parent.paddingTop, 0, parent.paddingBottom)
        }

        /**
         * set orientation horizontal or vertical
         */
        val orientation = typedArray.getString(R.styleable.Base_customOrientation)
        if (!orientation.isNullOrEmpty()) {
            // Matching is case-insensitive; any other value keeps the orientation from the layout
            // file.
            if (orientation.toUpperCase() == "HORIZONTAL") {
                findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.HORIZONTAL
            }
            if (orientation.toUpperCase() == "VERTICAL") {
                // In vertical mode the container spans the full width and the title wraps its
                // height.
                findViewById<FrameLayout>(R.id.ly_custom).layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.VERTICAL
                findViewById<TextView>(R.id.tx_title).layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                vertical(findViewById(R.id.tx_content))
            }
        }


        val visibility = typedArray.getBoolean(R.styleable.Base_visibility, true)
        if (visibility == false) {
            findViewById<TextView>(R.id.tx_content).visibility = View.GONE
        }

        // set content style
        val style = typedArray.getString(R.styleable.Base_textStyle)
        // Only the exact string "bold" enables bold; null or any other value gives false.
        bold = style == "bold"
        typedArray.recycle()

    }

    private fun vertical(v: TextView) {
        // Left-aligns the content and clears its side margins so it lines up under the title in
        // vertical mode.
        v.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

        val layout = v.layoutParams as LinearLayout.LayoutParams
        layout.rightMargin = 0
        layout.leftMargin = 0

    }

    fun getValue(): String {
        return findViewById<TextView>(R.id.tx_content).text.toString()
    }

    fun setContent(content: String) {
        findViewById<TextView>(R.id.tx_content).text = content

        // Empty content always gets the normal typeface, even when bold is true.
        if (content.length > 0 && bold) {
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        } else {
            findViewById<TextView>(R.id.tx_content).typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tx_title).text = title
    }

    fun setOnContentClick(request: () -> Unit) {
        onClick(findViewById(R.id.tx_content)) {
            request()
        }
    }

    fun setOnCustomClick(request: () -> Unit) {
        // Targets the container that holds the child moved in from XML.
        onClick(findViewById(R.id.ly_custom)) {
            request()
        }
    }

    override fun getTitle(): String = findViewById<TextView>(R.id.tx_title).text.toString()

    override fun showError(text: String) {
        // Stays visible until hideError, which uses GONE so the error line takes no space.
        findViewById<TextView>(R.id.tx_error).text = text
        findViewById<TextView>(R.id.tx_error).visibility = View.VISIBLE
    }

    override fun hideError() {
        findViewById<TextView>(R.id.tx_error).visibility = View.GONE
    }

}
