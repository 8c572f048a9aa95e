/*
 * Shows a centred update dialog built from the popup_update layout and finds its views in the
 * constructor. init then sets the title, the text and the isForce mode: 2 hides the close row, and
 * 1 makes the close icon also close all activities. Outside taps and back presses do not close it.
 */
package com.company.common.popup

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.company.transport.R
import com.company.transport.util.ActivityUtil
import com.company.transport.util.numberProgress.NumberProgressBar
import razerdp.basepopup.BasePopupWindow

class UpdatePopup(context: Context) : BasePopupWindow(context) {

    lateinit var tvUpdateInfo: TextView
    lateinit var tvTitle: TextView
    lateinit var btnOk: Button
    var progressBar: NumberProgressBar? = null
    private val llClose: LinearLayout
    private val ivClose: ImageView
    var onPopupCallBack: OnPopupCallBack? = null
    /**
     * init sets this after construction, and the close listener reads it at click time.
     */
    private var isForce: Int = 0
    fun init(title: String?, content: String, isForce: Int) {
        this.isForce = isForce
        if (isForce == 2) {//强更
            llClose.visibility = View.GONE
        } else {
            llClose.visibility = View.VISIBLE
        }
        tvTitle.text = title
        // Content holding literal escapes, such as a\r\nb typed as text, shows as a and b on two
        // lines, because each literal backslash-n becomes a newline and each literal backslash-r
        // is removed.
        tvUpdateInfo.text = content.replace("\\n", "\n").replace("\\r", "")
    }

    fun onCreateContentView(): View {
        val c = createPopupById(R.layout.popup_update)
        return c
    }

    init {
        // BasePopup 3 takes the content view from setContentView instead of calling onCreateContentView.
        setContentView(onCreateContentView())
        setOutSideDismiss(false)
        setBackPressEnable(false)
        setOutSideDismiss(false)
        popupGravity = Gravity.CENTER
        tvUpdateInfo = findViewById<TextView>(R.id.tv_update_info)
        tvTitle = findViewById<TextView>(R.id.tv_title)
        btnOk = findViewById<Button>(R.id.btn_ok)
        llClose = findViewById<LinearLayout>(R.id.ll_close)
        ivClose = findViewById<ImageView>(R.id.iv_close)
        ivClose.setOnClickListener {
            dismiss()
            if (isForce == 1){//需要退出应用
                ActivityUtil.closeAllActivity()
            }
        }
        btnOk.setOnClickListener {
            // With a callback set, the popup stays open and only onCenterCallBck runs below, so
            // the callback owns dismissing it.
            if (onPopupCallBack == null) {
                dismiss()
            } else {
                onPopupCallBack
            }
            onPopupCallBack?.onCenterCallBck()
        }
    }

    override fun onCreateShowAnimation(): Animation? {
        val mAnimation: TranslateAnimation
        mAnimation = TranslateAnimation(0f, 0f, 100f, 0f)
        mAnimation.duration = 450
        mAnimation.interpolator = OvershootInterpolator(1f)
        return mAnimation
    }

    override fun onCreateDismissAnimation(): Animation? {
        val mAnimation: TranslateAnimation
        mAnimation = TranslateAnimation(0f, 0f, 0f, 100f)
        mAnimation.duration = 450
        // Tension -4 pulls the value back first: it dips to about -0.05, so the popup rises about
        // 5 pixels before dropping 100.
        mAnimation.interpolator = OvershootInterpolator(-4f)
        return mAnimation
    }

}
