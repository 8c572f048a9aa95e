/*
 * Shows a notification banner in an overlay window at the top of the screen. It slides the banner
 * in, then removes it after a timeout or when the user swipes it up. show() builds and adds the
 * view, starts the slide-in, and schedules a delayed message whose handler runs the slide-out.
 * That handler is bound to the constructing thread's Looper, so the object must be created on a
 * thread that has one and keeps looping until the dismiss fires. The timer and the touch listener
 * share linearLayout and wm, and the end of a slide-out removes the view and quits that looper.
 */
package com.company.core.jpush

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

import com.company.transport.R

class MyJpushWindow(context: Context, title: String, info: String) : View.OnTouchListener{
    private val mContext = context
    private val mTitle = title
    private val content = info

    /**
     * Set in createTitleView and used later to remove the banner, so it is only non-null after
     * show().
     */
    private var wm: WindowManager? = null
    /**
     * The !! throws if the constructing thread never called Looper.prepare(). Any message this
     * handler receives, whatever its what code, starts the slide-out.
     */
    private val mHander: Handler = object : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            animDismiss()
        }
    }
    private fun animShow() {
        // Starts one full measured height above the resting place and slides down to 0 over one
        // second. It relies on the measure done in createTitleView, so it must run after that
        // call.
        ObjectAnimator.ofFloat(linearLayout, "translationY", -linearLayout!!.measuredHeight.toFloat(), 0f).apply {
            duration = 1000
            start()
        }
    }
    private fun animDismiss() {
        // Does nothing when the banner was never created or is already detached from the window
        // manager.
        if (linearLayout!=null && linearLayout!!.parent != null) {
            // Slides from the current offset, which a drag may have left negative, to minus the
            // full height over 600 ms.
            ObjectAnimator.ofFloat(linearLayout!!, "translationY", linearLayout!!.translationY, -(linearLayout!!.measuredHeight.toFloat())).apply {
                duration = 600
                start()
                addListener(object : AnimatorListenerAdapter() {
                    //动画被取消时调用
                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                    }

                    //动画结束时调用
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // Checked again at the end because both the timer and a swipe can start a
                        // dismiss, and the view must be removed only once. The banner's own
                        // thread has nothing left to do then, so its looper ends.
                        if (linearLayout!=null && linearLayout!!.parent != null) {
                            wm!!.removeView(linearLayout)
                            mHander.looper.quitSafely()
                        }
                    }

                    //动画重播时调用
                    override fun onAnimationRepeat(animation: Animator) {
                        super.onAnimationRepeat(animation)
                    }

                    //动画开始时调用
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                    }

                    override fun onAnimationPause(animation: Animator) {
                        super.onAnimationPause(animation)
                    }

                    override fun onAnimationResume(animation: Animator) {
                        super.onAnimationResume(animation)
                    }
                })
            }
        }
    }
    fun show() {
        createTitleView()
        animShow()
        // After 3000 ms the handler starts the slide-out. The 20 is never read by handleMessage.
        mHander.sendEmptyMessageDelayed(20, 3000)
    }
    /**
     * Runs the same guarded slide-out that the timer and the swipe use.
     */
    fun dismiss() {
        animDismiss()
    }
//------------------------------  创建通知View  --------------------------------
    private var linearLayout: LinearLayout? = null
    private fun createTitleView(){
        //顶部显示通知View
        linearLayout = LinearLayout(mContext)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        linearLayout!!.layoutParams = params
        // The inflated layout goes inside a wrapper LinearLayout, and the wrapper is the view that
        // is added, moved and removed.
        val view: View = View.inflate(mContext, R.layout.d_ui_push_window_xml, null)
        val tv_title: TextView = view.findViewById(R.id.tv_notific_title)
        val tv_content: TextView = view.findViewById(R.id.tv_notific_content)
        if (mTitle != null) {
            tv_title.text = mTitle
        }
        if (content != null) {
            tv_content.text = content
        }
        linearLayout!!.setOnTouchListener(this)
        linearLayout!!.addView(view)
        wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val lp = WindowManager.LayoutParams()
        // Not focusable and not touch-modal, so key input and touches outside the banner go to the
        // windows beneath it.
        lp.flags =
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // Above API 25 the overlay type is TYPE_APPLICATION_OVERLAY, and earlier versions use
        // TYPE_SYSTEM_ALERT. Both need the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }else{
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        lp.gravity = Gravity.TOP
        lp.x = 0
        lp.y = 0
        lp.format = PixelFormat.TRANSLUCENT
        lp.alpha = 1f
        // A spec of 0 means UNSPECIFIED, so the view reports its natural height. That height sizes
        // the window and sets both animation distances.
        linearLayout!!.measure(0, 0)
        lp.height = linearLayout!!.measuredHeight
        wm!!.addView(linearLayout, lp)
    }

    //手指按下的垂直方向坐标
    private var downY: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Only upward drags move the banner. A finger going from rawY 300 to 260 gives
        // translationY -40, while downward moves leave it in place.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.rawY.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val moveY: Int = event.rawY.toInt()
                if (moveY - downY < 0) {
                    linearLayout!!.translationY = (moveY - downY).toFloat()
                }
            }
            MotionEvent.ACTION_UP -> {
                // Dismisses once the banner is dragged up more than two thirds of its height. With
                // a height of 150 the threshold is 100, so an offset of -120 slides out and -80
                // snaps back to 0.
                if (abs(linearLayout!!.translationY) > linearLayout!!.measuredHeight / 1.5) {
                    Log.e("TAG", "回弹")
                    animDismiss()
                } else {
                    linearLayout!!.translationY = 0F
                }
            }
        }

        // Consumes every event so the whole gesture stays with this listener.
        return true
    }
}
