/*
 * Shows an icon with a text label, sized and styled from Base attributes, and switches both
 * between normal and focused looks. The constructor reads the attributes once into fields that
 * focus and blur swap between. imageWidth and imageHeight also size the container of the count
 * bubble. hbubble, read at construction, chooses which of two bubble views setBubble shows.
 */
package com.company.core.component

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.util.DensityUtil
import com.company.transport.R

/**
 * 公用图片文字组件
 */
class ImageText constructor(context: Context, attr: AttributeSet?) : FrameLayout(context, attr) {
    /**
     * Background resources for blur and focus; setIcon does not change them, so the next focus or
     * blur restores one of these.
     */
    private val iconNormal:Int
    private val iconFocus:Int
    /**
     * Label colors for blur and focus; a color from setTextColor is likewise replaced by the next
     * focus or blur.
     */
    private val textColor:Int
    private val textColorFocus:Int
    /**
     * Image size in pixels from the attributes; without them it is 0, giving the image a zero
     * size.
     */
    private val imageWidth:Float
    private val imageHeight:Float
    var mContext: Context = context
    var hbubble:Boolean = false

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.component_image_view, null)
        addView(view)
        val typeArray = context.obtainStyledAttributes(attr, R.styleable.Base)
        imageWidth = typeArray.getDimension(23,0F)
        imageHeight = typeArray.getDimension(22,0F)
        iconNormal = typeArray.getResourceId(20, 0)
        iconFocus  = typeArray.getResourceId(21, 0)
        findViewById<ImageView>(R.id.image_view).layoutParams.width = imageWidth.toInt()
        findViewById<ImageView>(R.id.image_view).layoutParams.height = imageHeight.toInt()
        findViewById<ImageView>(R.id.image_view).setBackgroundResource(iconNormal)
        val title = typeArray.getString(32)
        // The same fallback color serves both states when the attributes are absent.
        textColor = typeArray.getColor(33, 0xFF0066CC.toInt())
        textColorFocus = typeArray.getColor(34, 0xFF0066CC.toInt())
        val titleSize = typeArray.getDimension(35,0F)
        findViewById<TextView>(R.id.text_view).setText(title)
        // getDimension returns pixels, so the size is applied in px; without the attribute it is
        // 0.
        findViewById<TextView>(R.id.text_view).setTextSize(TypedValue.COMPLEX_UNIT_PX,titleSize)
        findViewById<TextView>(R.id.text_view).setTextColor(textColor)
        val orientation = typeArray.getString(16)
        // Cast to FrameLayout's LayoutParams, so layout's parent must be a FrameLayout.
        val layoutParams = findViewById<LinearLayout>(R.id.layout).layoutParams as LayoutParams
            if (orientation != null) {
                // Matching is exact and case-sensitive, and other values keep the inflated
                // orientation and gravity; "center" changes only gravity and the title's left
                // margin, not orientation.
                when(orientation){
                    "right" -> {
                        findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.HORIZONTAL
                        layoutParams.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
                    }
                    "left" -> {
                        findViewById<LinearLayout>(R.id.layout).orientation = LinearLayout.HORIZONTAL
                        layoutParams.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                    }
                    "center" -> {
                        layoutParams.gravity = Gravity.CENTER
                        val layoutTitleParame = findViewById<TextView>(R.id.text_view).layoutParams as LinearLayout.LayoutParams
                        layoutTitleParame.leftMargin = 0
                    }
                }
            }
        // When true, setBubble uses tx_bubble_h instead of tx_bubble.
        hbubble = typeArray.getBoolean(17,false)
        typeArray.recycle()
    }

    fun focus(){
        findViewById<ImageView>(R.id.image_view).setBackgroundResource(iconFocus)
        findViewById<TextView>(R.id.text_view).setTextColor(textColorFocus)
    }
    fun blur(){
        findViewById<ImageView>(R.id.image_view).setBackgroundResource(iconNormal)
        findViewById<TextView>(R.id.text_view).setTextColor(textColor)
    }

    /**
     * For num ≤ 0 both bubbles are hidden.
     */
    fun setBubble(num:Int){
        if (num>0) {
            if (!hbubble) {
                findViewById<TextView>(R.id.tx_bubble).visibility = View.VISIBLE
                val viewgroup = findViewById<TextView>(R.id.tx_bubble).parent as FrameLayout
                DensityUtil.init(mContext)
                // The bubble's container is at least 6 dp wider and 12 dp taller than the image; a
                // 48 px image with dp2px(6F) at 12 gives a minimum width of 60. Reassigning the
                // title params applies the removed margin.
                viewgroup.minimumWidth = imageWidth.toInt() + DensityUtil.dp2px(6F)
                viewgroup.minimumHeight = imageHeight.toInt() + DensityUtil.dp2px(12F)
                val linearLayoutParams = findViewById<TextView>(R.id.text_view).layoutParams as LinearLayout.LayoutParams
                linearLayoutParams.leftMargin = 0
                findViewById<TextView>(R.id.text_view).layoutParams = linearLayoutParams
                findViewById<TextView>(R.id.tx_bubble).text = num.toString()
            }else{
                // Showing one bubble never hides the other; only hideBubble does.
                findViewById<TextView>(R.id.tx_bubble_h).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tx_bubble_h).text = num.toString()
            }
        }else{
            hideBubble()
        }
    }

    fun hideBubble(){
        findViewById<TextView>(R.id.tx_bubble).visibility = View.GONE
        findViewById<TextView>(R.id.tx_bubble_h).visibility = View.GONE
    }

    fun setTextColor(color:Int){
        findViewById<TextView>(R.id.text_view).setTextColor(color)
    }

    fun setIcon(resId:Int){
        findViewById<ImageView>(R.id.image_view).setBackgroundResource(resId)
    }

    fun setText(text:String){
        findViewById<TextView>(R.id.text_view).text = text
    }
}
