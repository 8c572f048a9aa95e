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
import com.company.transport.adapter.MessageAppealAdapter
import com.company.transport.entity.MessageAppeal
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class MessageAppealActivity :
    RefreshListActivity<MessageAppealAdapter, MessageAppeal>(R.layout.activity_message_appeal) {
    @ObserveViewModel
    @RefreshListViewModel
    lateinit var messageViewModel: MessageViewModel

    override fun initViewModel() {
        super.initViewModel()
        messageViewModel = ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    override fun initViews() {
        messageViewModel.searchMessageCount()

        adapter.setItemClick {
            val intent = Intent(this, MessageAppealMoreActivity::class.java)
            intent.putExtra("notifyId",it.id)
            startActivity(intent)
        }
    }

    @ObserveMethod("counts")
    fun observeCount(it: JsonObject) {
        val i2 = it.getInt("appealUnreadCount")

        //如果有未读申诉消息，那么就在标题上显示数量
        if (i2 > 0) {
            findViewById<TextView>(R.id.tx_title).text = "申诉消息($i2)"
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    @RefreshListMethod
    fun searchList() {
        messageViewModel.searchAppealMessage(page, pageSize) {
            //转化为Bean对象
            val list = it.formatTo(MessageAppeal::class.java)
            setListData(list)
        }
    }

    override fun blankView(): View {
        return refreshLayout().createBlankView(this, R.drawable.ic_none_message, 150f, 174f)
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }
}
