/*
 * Shows a paged, pull-to-refresh list of wallet money records for one month, with two tabs:
 * settled pay logs (type 0) and unsettled waits (type 1). searchList is marked as the list-loading
 * method. It picks the WalletViewModel call from type and passes date, page and pageSize. Both
 * view-model streams feed initList, which writes the expense and income totals and hands the rows
 * to setListData. The tab handlers and the month dialog set page to 1 before calling searchList,
 * so each switch starts again from the first page.
 */
package com.company.transport.wallet

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.base.callback
import com.company.core.component.TabButton
import com.company.core.util.DateUtil
import com.company.core.util.createBlankView
import com.company.core.util.getString
import com.company.transport.R
import com.company.transport.adapter.AmountAdapter
import com.company.transport.component.DialogMonth
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * 资金列表
 */
class WalletListActivity :
    RefreshListActivity<AmountAdapter, JsonObject>(R.layout.activity_wallet_list) {

    @RefreshListViewModel
    lateinit var viewModel: WalletViewModel
    private lateinit var timesDialog: DialogMonth
    /**
     * Selects the tab: 0 loads amountList and reads payLogs, 1 loads unSettlementList and reads
     * payWaits, and any other value loads nothing.
     */
    var type = 0
    /**
     * Month sent as searchTime, in yyyy-MM form, set first in initViews and then by the month
     * dialog.
     */
    var date = ""

    override fun initViewModel() {
        super.initViewModel()
        viewModel = ViewModelProvider(this).get(WalletViewModel::class.java)
        // Both streams go to one handler, which reads type when a reply arrives to decide which
        // array to take.
        viewModel.amountList.callback(::initList)
        viewModel.unSettlementList.callback(::initList)
    }

    private fun initList(array: JsonArray) {
        val list = ArrayList<JsonObject>()
        // An empty reply skips the totals and the rows, but setListData still runs with an empty
        // list.
        if (array.size() > 0) {
            // Only the first element is read; it holds the two totals and the row array for this
            // page.
            val item = array[0].asJsonObject
            findViewById<TextView>(R.id.totalTransferOut).text =
                "支出：￥" + item.getString("totalTransferOut")
            findViewById<TextView>(R.id.totalTransferIn).text =
                "收入：￥" + item.getString("totalTransferIn")
            if (type == 0) {
                val variableArray = item.getAsJsonArray("payLogs")
                for (i in variableArray) {
                    list.add(i.asJsonObject)
                }
            }
            if (type == 1) {
                val variableArray = item.getAsJsonArray("payWaits")
                for (i in variableArray) {
                    list.add(i.asJsonObject)
                }
            }
        }
        setListData(list)
    }

    override fun initViews() {
        timesDialog = DialogMonth(this)
        findViewById<TabButton>(R.id.source_button).current()
        val now = DateUtil.now("yyyy年MM月")
        findViewById<TextView>(R.id.tx_date).text = now
        // Turns the yyyy年MM月 label into yyyy-MM by replacing 年 with a dash and dropping 月.
        date = now.replace("年", "-").replace("月", "")
    }

    @RefreshListMethod
    fun searchList() {
        // Totals are zeroed only on the first page; initList overwrites them when the reply comes.
        if (page == 1) {
            findViewById<TextView>(R.id.totalTransferOut).text = "支出：￥0"
            findViewById<TextView>(R.id.totalTransferIn).text = "收入：￥0"
        }
        if (type == 0) {
            // setType runs before the request, so the adapter already holds the matching type when
            // the rows arrive.
            adapter.setType(0)
            viewModel.amountList(date, page, pageSize)
        }
        if (type == 1) {
            adapter.setType(1)
            viewModel.unSettlementList(date, page, pageSize)
        }
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @OnClick(id = "ly_date")
    fun onDate() {
        timesDialog.setTitle("选择年月")
        timesDialog.clear()
        // Month choices run from 2018-01 to the current month, and clear runs before them on every
        // open.
        timesDialog.initTimes("2018-01", DateUtil.now("yyyy-MM"))
        timesDialog.setCallback {
            // The picked value is read as yyyy-MM: it becomes the query month and is split at the
            // dash to rebuild the yyyy年MM月 label.
            date = it.toString()
            val arrays = date.split("-")
            findViewById<TextView>(R.id.tx_date).text =
                arrays[0] + "年" + arrays[1] + "月"
            // A new month restarts paging, so searchList also zeroes the totals.
            page = 1
            searchList()
        }
        timesDialog.show()
    }

    @OnClick(id = "source_button")
    fun onSource() {
        // Highlights this tab and dims the other before reloading the first page with type 0.
        findViewById<TabButton>(R.id.source_button).current()
        findViewById<TabButton>(R.id.freight_button).unCurrent()
        type = 0
        page = 1
        searchList()
    }

    @OnClick(id = "freight_button")
    fun onFreight() {
        findViewById<TabButton>(R.id.source_button).unCurrent()
        findViewById<TabButton>(R.id.freight_button).current()
        type = 1
        page = 1
        searchList()
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById<SmartRefreshLayout>(R.id.ly_refresh)
    }

    override fun recyclerView(): RecyclerView {
        return findViewById<RecyclerView>(R.id.rv_content)
    }

    /**
     * The empty-state view sits on the refresh layout and uses the no-records drawable sized 150
     * by 171.
     */
    override fun blankView(): View {
        return createBlankView(
            findViewById<SmartRefreshLayout>(R.id.ly_refresh),
            this,
            R.drawable.ic_none_record,
            150f,171f
        )
    }


}
