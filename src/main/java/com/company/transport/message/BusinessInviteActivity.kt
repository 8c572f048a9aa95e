/*
 * Shows a company invitation with the user's cars as selectable items, then sends an accept or
 * refuse answer for it. Setup loads the car list into ly_container and reports the notification's
 * state through MessageViewModel. Tapping im_receive flips viewModel.receiver between 0 and 1, and
 * observeReceiver swaps the icon to match. Both answer buttons register a commit callback first
 * and then call send, which reads the invitation JSON from the intent and the selected cars from
 * the container.
 */
package com.company.transport.message

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import com.company.core.util.getInt
import com.google.gson.JsonParser
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.util.formatTo
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.certification.SuccessActivity
import com.company.transport.component.CarSelectItem
import com.company.transport.entity.CarItem

class BusinessInviteActivity : BaseActivity(R.layout.activity_business_invite) {
    @ObserveViewModel
    lateinit var viewModel: BusinessViewModel
    lateinit var messageViewModel: MessageViewModel

    override fun initViewModel() {
        viewModel = ViewModelProvider(this).get(BusinessViewModel::class.java)

        viewModel.cars.callback {
            // Only the records array of the response is read; each record becomes a CarSelectItem
            // appended to ly_container, whose children send reads back later.
            val array = it.getAsJsonArray("records").formatTo(CarItem::class.java)
            array.forEach {
                val itemView = CarSelectItem(this, it)
                findViewById<LinearLayout>(R.id.ly_container).addView(itemView)
            }
        }.getCarList(1, 10)

        // A missing notifyId falls back to 0, which is still passed on to changeState.
        val notifyId = intent.getIntExtra("notifyId", 0)
        messageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
        // The result is only logged; nothing on this screen depends on it.
        messageViewModel.changeState(notifyId.toString(), 1, 2) { code, msg ->
            log(code, msg)
        }
    }

    override fun initViews() {

    }

    @ObserveMethod("receiver")
    fun observeReceiver(it: Int) {
        // A value of 0 shows ic_noreceive and any other value shows ic_receive.
        findViewById<ImageView>(R.id.im_receive).setBackgroundResource(
            when {
                it == 0 -> R.drawable.ic_noreceive
                else -> R.drawable.ic_receive
            }
        )
    }

    @OnClick(id = "im_receive")
    fun onReceiver() {
        // A value of 0 becomes 1 and anything else, including null, becomes 0, so the first tap
        // from the default 1 gives 0.
        viewModel.receiver.value = when {
            viewModel.receiver.value == 0 -> 1
            else -> 0
        }
    }

    @OnClick(id = "bn_refuse")
    fun onRefuse() {
        // The callback is set up before send(2) launches the request; only code 200 opens the
        // success screen and closes this one, and any other code leaves the screen as it is.
        viewModel.commit.callback { code, msg ->
            if (code == 200) {
                startActivity(Intent(this, SuccessActivity::class.java).apply {
                    putExtra("title", "企业邀约")
                    putExtra("content", "您已拒绝企业邀约")
                    putExtra("back", "返回消息")
                    putExtra("icon", R.drawable.ic_failed)
                })
                finish()
            }
        }
        send(2)
    }

    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        // Same flow as onRefuse, but with state 1 and the accepted wording and icon.
        viewModel.commit.callback { code, msg ->
            if (code == 200) {
                startActivity(Intent(this, SuccessActivity::class.java).apply {
                    putExtra("title", "企业邀约")
                    putExtra("content", "您已接受企业邀约")
                    putExtra("back", "返回消息")
                    putExtra("icon", R.drawable.ic_complete)
                })
                finish()
            }
        }
        send(1)
    }

    /** Answers the invitation (1 accept, 2 refuse) with what its remind carries and the cars selected. */
    private fun send(state: Int) {
        // A missing transmitContent parses as an empty object, so roleVos then falls back to an
        // empty string and companyInviteId falls back to 0.
        val invite = JsonParser.parseString(intent.getStringExtra("transmitContent") ?: "{}").asJsonObject
        // Every child of ly_container is cast to CarSelectItem, so the container must hold only
        // those items; only the selected cars are kept.
        val cars = findViewById<LinearLayout>(R.id.ly_container).children.map { (it as CarSelectItem).data }.filter { it.selected }
        // Car ids and role entries are joined with commas, e.g. selected cars 3 and 7 give "3,7",
        // and the repository splits them back into arrays.
        viewModel.confirm(state, invite.getInt("relation"), cars.joinToString(",") { "${it.id}" },
            invite.getAsJsonArray("roleVos")?.joinToString(",") { it.asString } ?: "", invite["companyInviteId"]?.asLong ?: 0)
    }
}
