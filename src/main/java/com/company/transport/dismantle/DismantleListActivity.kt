/*
 * Shows inventory items in a list screen built on the refresh-list base activity. The view model's
 * inventory list feeds setListData, and the adapter gets the source manage view model plus a hook
 * that reruns onRefresh. Pull-to-refresh and load-more are both turned off, so those gestures
 * never reload the list. searchList, marked as the refresh-list method, asks the view model to
 * load the inventory.
 */
package com.company.transport.dismantle

import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.base.callback
import com.company.core.util.createBlankView
import com.company.transport.R
import com.company.transport.adapter.DismantleAdapter
import com.company.transport.entity.Inventory
import com.company.transport.source.SourceManageViewModel
import com.scwang.smartrefresh.layout.SmartRefreshLayout

class DismantleListActivity :
    RefreshListActivity<DismantleAdapter, Inventory>(R.layout.activity_dismantle_list) {
    @RefreshListViewModel
    lateinit var viewModel: DismantleViewModel
    lateinit var sourceManageViewModel: SourceManageViewModel

    override fun initViewModel() {
        super.initViewModel()
        viewModel = ViewModelProvider(this).get(DismantleViewModel::class.java)
        sourceManageViewModel = ViewModelProvider(this).get(SourceManageViewModel::class.java)
        // The callback is registered here so each inventory result the view model publishes
        // reaches setListData.
        viewModel.inventoryList.callback { setListData(it) }
        // The double bang throws if the base class has not yet created the adapter when this runs.
        adapter!!.setRefresh {
            onRefresh(findViewById<SmartRefreshLayout>(R.id.ly_refresh))
        }
    }

    override fun initViews() {
        // sourceManageViewModel is lateinit, so this must run after initViewModel has set it.
        adapter!!.initViewModel(sourceManageViewModel)
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).setEnableLoadMore(false)
    }

    override fun recyclerView() = findViewById<RecyclerView>(R.id.rv_content)

    override fun refreshLayout() = findViewById<SmartRefreshLayout>(R.id.ly_refresh)

    @RefreshListMethod
    fun searchList() {
        viewModel.initInventoryList()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }


    /**
     * Builds the empty-list view inside the refresh layout with the no-order icon at the given
     * sizes.
     */
    override fun blankView() =
        findViewById<SmartRefreshLayout>(R.id.ly_refresh).createBlankView(
            this, R.drawable.ic_none_order, 150f, 174f
        )

    @OnClick(id = "bn_close")
    fun onClose() {
        (findViewById<FrameLayout>(R.id.bn_close).parent as View).visibility = View.GONE
    }
}
