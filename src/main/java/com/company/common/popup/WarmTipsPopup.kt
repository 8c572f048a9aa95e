/*
 * Shows a centered, modal notice whose body text links to a privacy page, with buttons to accept
 * or to leave the app. The init block installs the layout first and only then touches the lazily
 * found views, so every lookup runs after setContentView. Outside taps and the back key are
 * disabled, so the popup closes only through its buttons or through onPopupCallBack's handler.
 */
package com.company.common.popup

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Checkable
import android.widget.TextView
import com.company.common.ext.lastClickTime
import com.company.common.helper.ActivityHelper
import com.company.transport.R
import com.company.transport.web.WebActivity
import razerdp.basepopup.BasePopupWindow
import android.content.Context

/**
 * 用户协议 弹窗
 */
class WarmTipsPopup(mContext: Context) : BasePopupWindow(mContext) {

    /**
     * These lookups resolve on first access, which must come after setContentView in init.
     */
    private val tvContentInfo by lazy { findViewById<TextView>(R.id.tv_content_info)  as TextView }
    private val tvSure by lazy { findViewById<TextView>(R.id.tv_sure) as TextView }
    private val tvCancel by lazy { findViewById<TextView>(R.id.tv_cancel) as TextView }

    /**
     * When set, the confirm button calls it instead of dismissing, so the handler has to close the
     * popup itself.
     */
    var onPopupCallBack: OnPopupCallBack? = null

    init {
        // BasePopup 3 takes the content view from setContentView instead of calling onCreateContentView.
        setContentView(onCreateContentView())
        setOutSideDismiss(false)
        setBlurBackgroundEnable(false)
        setBackPressEnable(false)
        setPopupGravity(Gravity.CENTER)

        tvContentInfo.highlightColor=context.resources.getColor(R.color.transparent)  //设置点击后的颜色为透明

        val ss = SpannableStringBuilder("感谢您信任并使用示例通企业端！我们依据最感谢您信任并使用示例通企业端！我们依据最新的法律要求更新了《隐私协议》（点击了解更新后的详细内容），特向您推送本提示，请您仔细阅读并充分理解相关条款，方便您了解自己的权利。")
        // 《隐私协议》 所在位置可点击
        ss.setSpan(XieYiClick(), 49, 55,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without this movement method the ClickableSpan never receives clicks.
        tvContentInfo.movementMethod = LinkMovementMethod.getInstance()//设置部分文字点击事件
        tvContentInfo.text = ss

        // 600ms 内的重复点击忽略
        tvCancel.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            // Accepts a click when more than 600 ms have passed since lastClickTime; a tap at 1000
            // ms after one at 500 ms is dropped.
            if (currentTimeMillis - lastClickTime > 600L || tvCancel is Checkable) {
                lastClickTime = currentTimeMillis
                // Declining calls ActivityHelper.closeAllActivity, then dismisses the popup.
                ActivityHelper.closeAllActivity()
                dismiss()
            }
        }

        tvSure.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - lastClickTime > 600L || tvSure is Checkable) {
                lastClickTime = currentTimeMillis
                if (onPopupCallBack == null) {
                    dismiss()
                } else {
                    onPopupCallBack?.onRightCallBck()
                }

            }
        }
    }

    fun onCreateContentView(): View {
        return createPopupById(R.layout.popup_warm_tips)
    }

    override fun onCreateShowAnimation(): Animation {
        // Slides in from 350 px above its resting position and overshoots slightly.
        val animation = TranslateAnimation(0f, 0f, -350f, 0f)
        animation.duration = 450L
        animation.interpolator = OvershootInterpolator(1f)
        return animation
    }

    override fun onCreateDismissAnimation(): Animation {
        val animation = TranslateAnimation(0f, 0f, 0f, -350f)
        animation.duration = 450L
        // Negative tension makes the exit first dip slightly downward before rising out of view.
        animation.interpolator = OvershootInterpolator(-4f)
        return animation
    }

    /**
     * Clicking opens WebActivity, passing the page address and title as webUrl and navTitle.
     */
    class XieYiClick : ClickableSpan() {
        override fun onClick(widget: View) {
            ActivityHelper.startActivity(
                WebActivity::class.java,
                mapOf(
                    "webUrl" to "https://contract.example/privacy.html",
                    "navTitle" to "隐私协议"
                )
            )
        }
        override fun updateDrawState(ds: TextPaint) {
            // Skipping the super call leaves out the default underline; only this color is
            // applied.
            ds.color = Color.parseColor("#2682D6")
        }
    }

}
