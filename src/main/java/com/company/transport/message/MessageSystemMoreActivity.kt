/*
 * Shows one notification in full, choosing the source from the "from" extra: "message" loads a
 * remind item, "messageSystem" an announce item. Both branches fill the same three TextViews,
 * render the content as HTML and send a changeState request for the same id, whose callback only
 * logs code and message.
 */
package com.company.transport.message

import android.text.Html
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.util.log
import com.company.transport.R

class MessageSystemMoreActivity : BaseActivity(R.layout.activity_message_system_more) {
    lateinit var messageViewModel: MessageViewModel

    override fun initViewModel() {
        messageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    override fun initViews() {
        val notifyId = intent.getIntExtra("notifyId", 0)
        val from = intent.getStringExtra("from")
        // A missing notifyId becomes 0 and is still used; a null or unknown from matches neither
        // branch, so nothing loads and no state change is sent.
        if (from == "message") {
            messageViewModel.searchMessage(notifyId) {
                findViewById<TextView>(R.id.tx_message_title).text = it.title
                findViewById<TextView>(R.id.tx_realPublishTime).text = it.createTime
                findViewById<TextView>(R.id.tx_content).text =
                    Html.fromHtml(it.content, Html.FROM_HTML_MODE_LEGACY)
            }
            // Remind items send notifyType 2 and announce items 1, both with changeState 1.
            messageViewModel.changeState(notifyId.toString(), 1, 2) { code, msg -> log(code, msg) }
        }
        if (from == "messageSystem") {
            messageViewModel.searchSystemMessage(notifyId) {
                findViewById<TextView>(R.id.tx_message_title).text = it.title
                findViewById<TextView>(R.id.tx_realPublishTime).text = it.realPublishTime
                findViewById<TextView>(R.id.tx_content).text =
                    Html.fromHtml(it.content, Html.FROM_HTML_MODE_LEGACY)
            }
            messageViewModel.changeState(notifyId.toString(), 1, 1) { code, msg -> log(code, msg) }
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }
}
