/*
 * Top-level view helpers: bulk background and visibility setters, Glide image loading,
 * reflection-based binding of @Id fields, an empty-state placeholder sized to a
 * SmartRefreshLayout, and a CountdownView starter. The binders match each annotated field by name
 * to an R.id constant, so field names must equal view ids.
 */
package com.company.core.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import cn.iwgang.countdownview.CountdownView
import cn.iwgang.countdownview.DynamicConfig
import com.bumptech.glide.Glide
import com.company.core.annotation.Id
import com.company.transport.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * Color.parseColor throws IllegalArgumentException on text it cannot parse, which stops the loop
 * at the first view.
 */
fun setBackgroundColor(color:String,vararg views: View) {
    for (view in views) {
        view.setBackgroundColor(Color.parseColor(color))
    }
}
fun setBackgroundColor(color:Int, vararg views: View) {
    for (view in views) {
        view.setBackgroundColor(color)
    }
}
fun setViewVisible(visible: Int, vararg views: View) {
    for (view in views) {
       view.visibility=visible
    }
}
fun ImageView.setIcon(url: String?) {
    // Null or empty URLs return early and leave the image already shown.
    if (url.isNullOrEmpty())
    {
        return
    }
    Glide.with(this.context).load(url).into(this)
}
/**
 * 按字段名从R.id查找View，赋给带@Id注解的字段
 */
@Throws(Exception::class)
fun initViewByID(target: Any,context:Activity)
{
    // Only fields declared on the target's own class are scanned. getDeclaredField throws if R.id
    // has no constant with the field's name.
    for (field in target::class.java.declaredFields) {
        if (field.getAnnotation(Id::class.java) != null) {
            val id = R.id::class.java.getDeclaredField(field.name).get(null) as Int
            val view = context.findViewById<View>(id)
            field.isAccessible = true
            field.set(target, view)
        }
    }
}
@Throws(Exception::class)
fun initViewByID(target: Any,context:View)
{
    for (field in target::class.java.declaredFields) {
        if (field.getAnnotation(Id::class.java) != null) {
            val id = R.id::class.java.getDeclaredField(field.name).get(null) as Int
            val view = context.findViewById<View>(id)
            field.isAccessible = true
            field.set(target, view)
        }
    }
}
fun createBlankView(ly_refresh: SmartRefreshLayout,context:Context,res:Int,width:Float,height:Float,isShowAll:Boolean=true): View{

    val view= FrameLayout(context)
    // With isShowAll the placeholder fills the width and takes the refresh layout's measured
    // height, which is zero before measurement.
    if(isShowAll) {
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ly_refresh.getMeasuredHeight()
        )
        view.setLayoutParams(lp)
    }
    val icon= ImageView(context)
    icon.setBackgroundResource(res)

    val iconpLayoutParams=FrameLayout.LayoutParams(DensityUtil.dp2px(width), DensityUtil.dp2px(height))
    iconpLayoutParams.gravity=Gravity.CENTER
    icon.layoutParams=iconpLayoutParams
    view.addView(icon)

    return view
}
fun setDateBack(
    dateBack: Long,
    view: CountdownView,
    callback: (() -> Unit)? = null,
    endCallback: (() -> Unit)? = null
)  {
    // dateBack is in seconds and CountdownView takes milliseconds.
    view.start(dateBack * 1000)
    // Under one day (86400 s) the view shows hours, minutes and seconds; from one day up it shows
    // only days, e.g. 90000 s shows days alone.
    if (dateBack < 86400) {
        val dynamicConfig = DynamicConfig.Builder().setShowDay(false).setShowHour(true)
            .setShowMinute(true)
            .setShowSecond(true).build()
        view.dynamicShow(dynamicConfig)
    } else {
        val dynamicConfig = DynamicConfig.Builder().setShowDay(true).setShowHour(false)
            .setShowMinute(false)
            .setShowSecond(false).build()
        view.dynamicShow(dynamicConfig)
    }
    // callback runs right after starting, not when the countdown ends. endCallback runs only if
    // the given time is already zero or less.
    if (callback != null) {
        callback()
    }
    if(dateBack<=0 && endCallback != null ) {
        endCallback()
    }

}

/**
 * These wrappers would otherwise compile to the same JVM signatures as the functions they call, so
 * each gets its own JVM name.
 */
@JvmName("setIconForm")
fun setIcon(imageView: ImageView, url: String?) = imageView.setIcon(url)
@JvmName("createBlankViewForm")
fun SmartRefreshLayout.createBlankView(context: Context, res: Int, width: Float, height: Float, isShowAll: Boolean = true): View =
    createBlankView(this, context, res, width, height, isShowAll)
@JvmName("initViewByIDForm")
fun Any.initViewByID(context: View) = initViewByID(this, context)
