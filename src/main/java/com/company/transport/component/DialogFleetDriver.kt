/*
 * Shows a bottom dialog that lists drivers for a given id, paged through pull-to-refresh and
 * load-more. initViewModel must run once before show, because it binds the views, attaches the
 * adapter and registers this object as the refresh and load-more listener. show and onRefresh
 * reset page to 1 and onLoadMore advances it, and each then calls searchList. The searchList
 * callback parses the records and hands them to setListData. The shared page field decides whether
 * results replace or extend the list.
 */
package com.company.transport.component

import android.content.Context
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.company.core.annotation.Id
import com.company.core.annotation.OnClick
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.util.formatTo
import com.company.core.util.initViewByID
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FleetDriverAdapter
import com.company.transport.entity.Driver
import com.company.transport.fleet.InitCompanyDriver
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class DialogFleetDriver(context: Context): Widget(context), OnRefreshListener, OnLoadMoreListener {
    @Id lateinit var ly_refresh: SmartRefreshLayout
    @Id lateinit var rv_content: RecyclerView
    /**
     * Page numbers start at 1, and page 1 means a fresh list rather than an appended one.
     */
    var page: Int = 1
    var pageSize: Int = 10
    var id: Long = 0
    var dialog: BottomDialog = BottomDialog(context, R.layout.dialog_fleet_driver)
    lateinit var viewModel: InitCompanyDriver
    lateinit var list: List<Driver>
    lateinit var adapter: FleetDriverAdapter

    override fun init() {
        initViewByID(this, dialog.view)
        dialog.init { initMethods(dialog.view) }
    }

    fun initViewModel(viewModel: InitCompanyDriver) {
        // init binds the @Id fields from the dialog view, so ly_refresh and rv_content can only be
        // used after this call.
        init()
        this.viewModel = viewModel
        adapter = FleetDriverAdapter(context)
        rv_content.adapter = adapter
        ly_refresh.setRefreshHeader(ClassicsHeader(context))
        ly_refresh.setRefreshFooter(ClassicsFooter(context))
        ly_refresh.setOnRefreshListener(this)
        ly_refresh.setOnLoadMoreListener(this)
    }

    fun show(id: Long) {
        page = 1
        this.id = id
        // The fetch starts before the dialog is shown, and the adapter fills whenever the callback
        // runs.
        searchList()
        dialog.show()
    }

    private fun searchList() {
        viewModel.initCompanyDriver(page, pageSize, id) {
            // Expects the response to hold tramUsers.records, and each record is converted to a
            // Driver.
            val array = it.getAsJsonObject("tramUsers").getAsJsonArray("records")
            setListData(array.formatTo(Driver::class.java))
        }
    }

    private fun setListData(list: List<Driver>?) {
        // On page 1 an empty or null result clears the list and shows an empty view. Later pages
        // append, or show a toast when nothing more comes back.
        if (page == 1) {
            if (list.isNullOrEmpty()) {
                adapter.setNewInstance(null)
                adapter.setEmptyView(TextView(context))
            } else adapter.setList(list)
        } else {
            adapter.removeEmptyView()
            if (list.isNullOrEmpty()) toast(context, "暂无更多数据")
            else adapter.addData(list)
        }
        // Both finishers are called whichever gesture started the load, so any running header or
        // footer animation stops.
        ly_refresh.finishRefresh()
        ly_refresh.finishLoadMore()
    }

    fun close() { dialog.close() }

    @OnClick(id = "line_close")
    fun onBack(){ dialog.close() }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        searchList()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // For example, after two load-mores page is 3, so the next request asks for page 3 with
        // pageSize 10.
        page += 1
        searchList()
    }
}
