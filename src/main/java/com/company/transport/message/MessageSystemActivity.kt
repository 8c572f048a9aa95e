/*
 * Lists announce notifications page by page and shows the unread announce count in the title.
 * searchList asks the view model for the current page and pageSize, converts the JsonArray to
 * MessageSystem items and hands them to setListData; the recycler, refresh layout and empty-state
 * view come from the overrides at the end. Tapping an item opens MessageSystemMoreActivity with
 * the item's id and from set to "messageSystem".
 */
package com.company.transport.message

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.transport.R
import com.company.transport.adapter.MessageSystemAdapter
import com.company.transport.entity.MessageSystem
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class MessageSystemActivity :
    RefreshListActivity<MessageSystemAdapter, MessageSystem>(R.layout.activity_message_system) {
    @ObserveViewModel
    @RefreshListViewModel
    lateinit var messageViewModel: MessageViewModel

    override fun initViewModel() {
        super.initViewModel()
        // initViews reads messageViewModel, so this must run first; reading the lateinit field
        // before this assignment throws.
        messageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    override fun initViews() {
        messageViewModel.searchMessageCount()
        adapter.setItemClick {
            val intent = Intent(this, MessageSystemMoreActivity::class.java)
            intent.putExtra("notifyId", it.id)
            // MessageSystemMoreActivity matches this value to pick the announce endpoint and
            // realPublishTime.
            intent.putExtra("from", "messageSystem")
            startActivity(intent)
        }
    }

    @ObserveMethod("counts")
    fun observeCount(it: JsonObject) {
        val count = it.getInt("announceUnreadCount")
        // Only a positive count changes the title, e.g. 3 gives 系统消息(3); a later 0 does not reset
        // it, so the previous count stays visible.
        if (count > 0) {
            (findViewById<TextView>(R.id.tx_title)).text = "系统消息($count)"
        }
    }

    @RefreshListMethod
    fun searchList() {
        messageViewModel.searchSystemMessage(page, pageSize) { it: JsonArray ->
            val list = it.formatTo(MessageSystem::class.java)
            setListData(list)
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    override fun blankView(): View {
        return createBlankView(
            findViewById<SmartRefreshLayout>(R.id.ly_refresh),
            this,
            R.drawable.ic_none_message,
            150f,
            174f
        )
    }
}
