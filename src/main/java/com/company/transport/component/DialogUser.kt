/*
 * Shows a bottom-sheet picker that searches a team's users page by page and passes the chosen
 * user's id and name to callback. The search button, the clear button, showDialog, pull-to-refresh
 * and load-more all lead to search. search asks fleetViewModel for the current page and hands the
 * records to setListData, which replaces the list on page 1 and appends on later pages. The page
 * field is shared state, so each entry point sets it before calling search. A sequence counter
 * drops replies to requests that a newer search has superseded.
 */
package com.company.transport.component

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.company.core.annotation.Id
import com.company.core.component.BottomDialog
import com.company.core.component.Widget
import com.company.core.component.onClick
import com.company.core.component.onTextChanged
import com.company.core.util.formatTo
import com.company.core.util.initViewByID
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.DialogUserAdapter
import com.company.transport.entity.Driver
import com.company.transport.fleet.FleetViewModel
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class DialogUser(
    context: Context,
    private val teamId: Long,
    private val fleetViewModel: FleetViewModel,
    val callback: (Long, String) -> Unit
) : Widget(context), OnRefreshListener, OnLoadMoreListener {

    @Id
    lateinit var et_search: EditText

    @Id
    lateinit var bn_search: View

    @Id
    lateinit var bn_clear: View

    @Id
    lateinit var rv_content: RecyclerView

    @Id
    lateinit var ly_refresh: SmartRefreshLayout

    lateinit var dialog: BottomDialog
    lateinit var adapter: DialogUserAdapter
    var page = 0;
    var pageSize = 10;
    /**
     * Each search increments this number and captures it, and a reply whose number no longer
     * matches is ignored. Example: search A gets 1 and search B gets 2, so A's late reply is
     * dropped.
     */
    private var requestSeq = 0

    override fun init() {
        adapter = DialogUserAdapter(context)
        // The sheet is closed before the picked driver's id and name are reported.
        adapter.onItemClick = {
            dialog.close()
            callback(it.id, it.name)
        }
        dialog = BottomDialog(context, R.layout.dialog_search_user)
        dialog.init {
            initViewByID(it)
            ly_refresh.setRefreshHeader(ClassicsHeader(context))
            ly_refresh.setRefreshFooter(ClassicsFooter(context))
            ly_refresh.setOnRefreshListener(this)
            ly_refresh.setOnLoadMoreListener(this)
            rv_content.adapter = adapter
            bn_search.onClick {
                page = 1
                search(et_search.text.toString())
            }
            bn_clear.onClick { onClear() }
            et_search.onTextChanged {
                if (it.isNotEmpty())
                    bn_clear.visibility = View.VISIBLE
                else
                    bn_clear.visibility = View.GONE
            }
        }
    }

    private fun onClear() {
        et_search.setText("")
        page = 1
        search(et_search.text.toString())
    }

    fun showDialog() {
        page = 1
        et_search.setText("")
        search("")
        dialog.show()
    }

    fun search(name: String?) {
        val seq = ++requestSeq
        // A null name is sent as an empty string, which is the same query that showDialog and
        // clearing send.
        fleetViewModel.searchTeamUserList(page, pageSize, teamId, name ?: "") {
            if (seq != requestSeq) return@searchTeamUserList
            val dataArray = it.getAsJsonArray("records")
            // An empty page still goes on to setListData, so the refresh indicators are stopped.
            if (dataArray.size() == 0)
                context.toast("未查询到司机")
            val datas = dataArray.formatTo(Driver::class.java)
            setListData(datas);
        }
    }

    fun setListData(list: List<Driver>) {
        // page is read when the reply arrives, not when the request was sent.
        if (page == 1) {
            if (list.isNotEmpty()) {
                adapter.setList(list)
            } else {
                // When the first page has no results, the old rows are cleared and a blank
                // TextView is shown as the empty view.
                adapter.setNewInstance(null)
                adapter.setEmptyView(TextView(context))
            }
        } else {
            adapter.removeEmptyView()
            if (list.isNotEmpty()) {
                adapter.addData(list)
            } else {
                context.toast("暂无更多数据")
            }
        }
        // Both indicators are finished, whichever gesture started the request.
        ly_refresh.finishRefresh()
        ly_refresh.finishLoadMore()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        page = 1
        search(et_search.text.toString())
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // page starts at 0, but every other path sets it to 1 first, so a load-more after a search
        // asks for page 2.
        page++
        search(et_search.text.toString())
    }

}
