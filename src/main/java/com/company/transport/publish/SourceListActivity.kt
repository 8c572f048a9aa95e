/*
 * Shows a paged, refreshable list of source records. searchList asks SourceListViewModel for a
 * page, turns each JSON record into a Product and hands the list to setListData. The view model is
 * a lateinit property, so initViewModel must assign it before searchList runs. Tapping an item
 * opens SourcePublishActivity for that record's serial number and psn, and this screen closes.
 */
package com.company.transport.publish

import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.util.createBlankView
import com.company.core.util.formatToStringList
import com.company.core.util.getBigDecimal
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.transport.R
import com.company.transport.adapter.MineSourceAdapter
import com.company.transport.entity.Product
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class SourceListActivity : RefreshListActivity<MineSourceAdapter, Product>(R.layout.activity_source_list) {

    @RefreshListViewModel
    lateinit var sourceListViewModel: SourceListViewModel

    override fun initViewModel() {
        super.initViewModel()
        sourceListViewModel = ViewModelProvider(this)[SourceListViewModel::class.java]
    }

    override fun initViews() {
        // The click callback gives the record's serial number and psn. The same intent, tagged
        // from=list, is set as this activity's result with code 202 and also used to start
        // SourcePublishActivity while this activity finishes.
        adapter.onClick { orderNumber, psn ->
            Intent(this@SourceListActivity, SourcePublishActivity::class.java).apply {
                putExtra("serialNumber", orderNumber)
                putExtra("psn", psn)
                putExtra("from", "list")
                setResult(202, this)
                finish()
                startActivity(this)
            }
        }
    }

    @RefreshListMethod
    fun searchList() {
        // page and pageSize come from the base class. The callback runs only when the request
        // succeeds, so setListData is not called for a failed load.
        sourceListViewModel.searchList(page, pageSize) {
            val records = it.getAsJsonArray("records")
            val list = arrayListOf<Product>()
            records.forEach { r ->
                val jsonObject = r.asJsonObject
                // Only the first element of contractInfoVo is read, so each record needs a
                // non-empty array there, because Gson's get(0) throws on an empty one.
                val transportLinesJsonObject =
                    jsonObject.getAsJsonArray("contractInfoVo")
                        .get(0).asJsonObject
                        .getAsJsonObject("transportLines")
                val serialNumber = jsonObject.getString("serialNumber")
                val psn = jsonObject.getString("psn")
                val loadList = transportLinesJsonObject.getAsJsonArray("loadAddressName")
                    .formatToStringList()
                val unloadList = transportLinesJsonObject.getAsJsonArray("unloadAddressName")
                    .formatToStringList()
                // mileage and totalProductNum are read with Gson's get followed by asBigDecimal,
                // and get returns null for an absent field, so both fields must be present in
                // every record.
                val length = transportLinesJsonObject.get("mileage").asBigDecimal
                val productNum = jsonObject.get("totalProductNum").asBigDecimal
                val trainNumber = jsonObject.getInt("totalTrainNum")
                val expectCost = transportLinesJsonObject.getBigDecimal("expectCost")
                val lineExpectCost =
                    transportLinesJsonObject.getBigDecimal("linePrice")
                val linePreCost =
                    transportLinesJsonObject.getBigDecimal("preLinePrice")
                // linePrice is the line price, preLinePrice the per-kilometre price (yuanDun), and
                // expectCost the total cost.
                list.add(
                    Product(
                        serialNumber = serialNumber,
                        psn = psn,
                        loadAddressName = loadList,
                        unloadAddressName = unloadList,
                        mileage = length,
                        totalProductNum = productNum,
                        totalTrainNum = trainNumber,
                        yuanDun = linePreCost,
                        linePrice = lineExpectCost,
                        expectCost = expectCost
                    )
                )
            }
            // The list holds one Product per record, in the order the response's records array
            // gave them.
            setListData(list)
        }
    }

    override fun recyclerView(): RecyclerView {
        return findViewById(R.id.rv_content)
    }

    override fun refreshLayout(): SmartRefreshLayout {
        return findViewById(R.id.ly_refresh)
    }

    override fun blankView(): View {
        return refreshLayout().createBlankView(
            this, R.drawable.ic_none_order, 150f, 174f
        )
    }

    @OnClick(
        id = "bn_back"
    )
    fun onBack() {
        finish()
    }
}
