/*
 * Lets the user request account cancellation only after ticking an acknowledgement. The view
 * model's type LiveData holds the tick state. Tapping the checkbox flips that state, and the
 * observer repaints both the checkbox and the confirm button. Confirm checks the state before
 * calling userCancellation, and a 200 code shows a toast and closes the screen.
 */
package com.company.transport.setting

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.base.BaseActivity
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.web.WebActivity

class CancellationActivity : BaseActivity(R.layout.activity_cancellation) {

    /**
     * This is lateinit, so a click handler that runs before initViewModel assigns it would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var cancellationModal: CancellationViewModel

    override fun initViews() {
        findViewById<ImageView>(R.id.ic_choose).onClick {
            cancellationModal.setType()
        }
        findViewById<Touchable>(R.id.bn_back).onClick {
            finish()
        }
        findViewById<Button>(R.id.item_sure).onClick {
            // Any non-zero type counts as agreed. With the default 0, no request is made and a
            // reminder toast appears instead.
            if (cancellationModal.type.value != 0) {
                // Only code 200 gives feedback here. Any other code leaves the screen open without
                // a message.
                cancellationModal.userCancellation { code ->
                    if (code == 200) {
                        toast(this, "注销账号申请成功", handler)
                        finish()
                    }
                }
            } else {
                toast(this, "请阅读并同意《账户注销重要提醒》")
            }
        }
        findViewById<TextView>(R.id.tx_alert).onClick {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("navTitle", "账户注销提醒")
            intent.putExtra(
                "webUrl",
                "https://docs.freight.example/%E6%98%8E%E5%A4%A9%E8%BF%90%E5%B9%B3%E5%8F%B0%E8%B4%A6%E5%8F%B7%E6%B3%A8%E9%94%80%E9%87%8D%E8%A6%81%E6%8F%90%E9%86%92.html"
            )
            startActivity(intent)
        }
    }

    override fun initViewModel() {
        cancellationModal = ViewModelProvider(this).get(CancellationViewModel::class.java)
        // LiveData delivers its current value to a new active observer, so the initial 0 paints
        // the unselected icon and the grey button.
        cancellationModal.type.observe(this@CancellationActivity, {
            findViewById<ImageView>(R.id.ic_choose)
                .setBackgroundResource(
                    if (it != 0)
                        R.drawable.selected else
                        R.drawable.select
                )
            findViewById<Button>(R.id.item_sure)
                .setBackgroundResource(
                    if (it != 0)
                        R.drawable.bk_blue_corner4 else
                        R.drawable.bk_lightgray_corner
                )
        })
    }
}
