/*
 * Shows an inflated layout in a full-width dialog anchored to the bottom of the screen, with an
 * enter animation on show and an exit animation on close. The layout is inflated once in the
 * constructor and set as the window content. Callers reach it through init or the public view
 * property to bind widgets before calling show. close does not dismiss at once: the dialog is
 * dismissed only when the exit animation ends.
 */
package com.company.core.component

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.company.transport.R

class BottomDialog (context: Context, layoutId: Int) {
    private val dialog = Dialog(context, R.style.BottomDialog)
    var view: View = LayoutInflater.from(context).inflate(layoutId, null)
    init {
        val window = dialog.window!!

        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        window.setGravity(Gravity.BOTTOM)
        window.setContentView(view)
        // Width fills the screen and height follows the inflated content, so the sheet sits along
        // the bottom edge.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }


    fun show() {
        val displayAnim = AnimationUtils.loadAnimation(view.context, R.anim.dialog_in_anim)
        view.startAnimation(displayAnim)
        dialog.show()
    }
    fun close() {
        val hideAnim = AnimationUtils.loadAnimation(view.context, R.anim.dialog_out_anim)
        hideAnim.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }
            // Dismissal waits for the exit animation to finish, because dismissing earlier would
            // remove the view before it slides out.
            override fun onAnimationEnd(animation: Animation) {
                dialog.dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        })
        view.startAnimation(hideAnim)
    }

    /**
     * Passes the inflated view to the caller so it can bind child views before show.
     */
    fun init(request: (View) -> Unit) {
        request(view)
    }
}
