/*
 * Shows the user's followed items in two tabs, products (type 0, shown by the base adapter) and
 * freight (type 1, shown by freightAdapter), in one RecyclerView. FollowViewModel holds three
 * shared int states (manage, selectAll and type), and the @ObserveMethod handlers turn their
 * changes into tab, checkbox and bottom-bar updates. Clicks and item callbacks only write those
 * states, so every UI change goes through the observers. Unfollowing runs from the confirm button
 * to the dialog, then through attent with false; on a 200 code it resets the selection and reloads
 * page 1.
 */
package com.company.transport.follow

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.ObserveMethod
import com.company.core.annotation.ObserveViewModel
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.ConfirmDialog
import com.company.core.component.TabButton
import com.company.core.util.createBlankView
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.FreightFollowAdapter
import com.company.transport.adapter.ProductFollowAdapter
import com.company.transport.entity.Product
import com.company.transport.freight.FreightViewModel
import com.company.transport.product.ProductViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout

/**
 * description: 关注页
 */
class FollowActivity : RefreshListActivity<ProductFollowAdapter, Product>(R.layout.activity_follow) {

    /**
     * Used only to unfollow the selected product items.
     */
    lateinit var productViewModel: ProductViewModel
    /**
     * Used only to unfollow the selected freight items.
     */
    lateinit var freightViewModel: FreightViewModel

    @ObserveViewModel
    @RefreshListViewModel
    lateinit var viewModel: FollowViewModel
    /**
     * Swapped into the RecyclerView in place of the base adapter whenever type is 1.
     */
    lateinit var freightAdapter: FreightFollowAdapter
    lateinit var dialog: ConfirmDialog

    /**
     * Gets all three view models from this activity's ViewModelProvider and builds freightAdapter,
     * which initViews then registers a selection listener on.
     */
    override fun initViewModel() {
        super.initViewModel()

        viewModel = ViewModelProvider(this)[FollowViewModel::class.java]
        productViewModel = ViewModelProvider(this)[ProductViewModel::class.java]
        freightViewModel = ViewModelProvider(this)[FreightViewModel::class.java]

        freightAdapter = FreightFollowAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // Leaves manage mode each time the screen comes back to the foreground.
        viewModel.manage.value = 0
    }

    override fun initViews() {

        findViewById<TabButton>(R.id.source_button).current()

        // Sets selectAll to 1 when every product is selected and to 2 otherwise; for example, 3 of
        // 4 selected gives 2. Value 2 only resets the header to "全选" and does not clear the items.
        // An empty list counts as all selected.
        adapter.setOnSelected {
            val isAllSelected = adapter.data.all { element ->
                element.selected
            }
            if (isAllSelected) {
                viewModel.selectAll.value = 1
            } else {
                viewModel.selectAll.value = 2
            }
            canDelete()
        }
        // Same rule as the product listener, applied to freight items.
        freightAdapter.setOnSelected {
            val isAllSelected = freightAdapter.data.all { element ->
                element.selected
            }
            if (isAllSelected) {
                viewModel.selectAll.value = 1
            } else {
                viewModel.selectAll.value = 2
            }
            canDelete()
        }

        dialog = ConfirmDialog(this, R.layout.dialog_confirm)
        dialog.init {
            dialog.initText(
                it,
                "取消关注",
                "确定要取消关注该订单吗?",
                "取消",
                "确定",
                {
                    // 确定
                    val array = JsonArray()

                    // Only the current tab's selection is sent; if type is unset, no branch runs
                    // and nothing happens.
                    when (viewModel.type.value) {
                        0 -> {
                            // 货源
                            adapter.data.forEach { element ->
                                if (element.selected) {
                                    // A product is identified by its serial number alone, while a
                                    // freight item below needs an object with serialNumber and
                                    // tid.
                                    array.add(element.serialNumber)
                                }
                            }
                            productViewModel.attent(array, false) { code ->
                                if (code == 200) {
                                    toast("取消关注成功", handler)

                                    // On success, manage is switched and selectAll is set to 0,
                                    // which clears every item's selected flag. The list then
                                    // reloads from page 1.
                                    viewModel.switchManage()
                                    viewModel.selectAll.value = 0
                                    page = 1
                                    searchList()
                                } else {
                                    toast("取消关注失败", handler)
                                }
                            }
                        }
                        1 -> {
                            // 车源
                            freightAdapter.data.forEach { element ->
                                if (element.selected) {
                                    val json = JsonObject().apply {
                                        addProperty("serialNumber", element.serialNumber)
                                        addProperty("tid", element.tlId)
                                    }
                                    array.add(json)
                                }
                            }
                            freightViewModel.attent(array, false) { code ->
                                if (code == 200) {
                                    toast("取消关注成功", handler)

                                    viewModel.switchManage()
                                    viewModel.selectAll.value = 0
                                    page = 1
                                    searchList()
                                } else {
                                    toast("取消关注失败", handler)
                                }
                            }
                        }
                    }
                }
            )
        }

        // The starting tab comes from the "type" intent extra and defaults to products (0).
        val type = intent.getIntExtra("type", 0)
        viewModel.setType(type)
    }

    /**
     * A value of 1 means manage mode: the label reads "完成", checkboxes show on the current tab's
     * items, and the bottom delete bar appears.
     */
    @ObserveMethod("manage")
    fun observeManage(it: Int) {
        findViewById<TextView>(R.id.tx_manage).text = if (it == 1) "完成" else "管理"

        if (viewModel.type.value == 0) {
            adapter.data.forEach { element ->
                element.showSelect = it == 1
            }
            adapter.notifyDataSetChanged()
        }
        if (viewModel.type.value == 1) {
            freightAdapter.data.forEach { element ->
                element.showSelect = it == 1
            }
            freightAdapter.notifyDataSetChanged()
        }

        findViewById<FrameLayout>(R.id.ly_bottom).visibility =
            if (it == 1) View.VISIBLE else View.GONE
    }

    /**
     * Handles three values: 1 selects every item on the current tab, 0 clears every item, and 2
     * changes only the header icon and text. Each value then ends with canDelete refreshing the
     * confirm button.
     */
    @ObserveMethod("selectAll")
    fun observeSelectAll(it: Int) {
        findViewById<ImageView>(R.id.im_selectAll).setBackgroundResource(
            if (it == 1) R.drawable.ic_manage_select_blue else R.drawable.ic_manage_unselect
        )
        findViewById<TextView>(R.id.tx_selectAll).text = if (it == 1) "取消全选" else "全选"

        if (viewModel.type.value == 0) {
            adapter.data.forEach { element ->
                if (it == 1) {
                    element.selected = true
                }
                if (it == 0) {
                    element.selected = false
                }
            }
            adapter.notifyDataSetChanged()
        }
        if (viewModel.type.value == 1) {
            freightAdapter.data.forEach { element ->
                if (it == 1) {
                    element.selected = true
                }
                if (it == 0) {
                    element.selected = false
                }
            }
            freightAdapter.notifyDataSetChanged()
        }

        canDelete()
    }

    /**
     * Only swaps the tab highlight and adapter, and resets page to 1. The loading is left to the
     * callers that invoke searchList.
     */
    @ObserveMethod("type")
    fun observeType(it: Int) {
        page = 1
        if (it == 0) {
            findViewById<TabButton>(R.id.source_button).current()
            findViewById<TabButton>(R.id.freight_button).unCurrent()
            findViewById<RecyclerView>(R.id.rv_content).adapter = adapter
        } else {
            findViewById<TabButton>(R.id.source_button).unCurrent()
            findViewById<TabButton>(R.id.freight_button).current()
            findViewById<RecyclerView>(R.id.rv_content).adapter = freightAdapter
        }
    }

    /**
     * Loads the given page for the current tab. Each new item's checkbox visibility is set from
     * the manage state before the result is handed to setListData.
     */
    @RefreshListMethod
    fun searchList() {
        when (viewModel.type.value) {
            0 -> {
                viewModel.searchProductList(page, pageSize) {
                    it.forEach { element ->
                        element.showSelect = viewModel.manage.value == 1
                    }

                    // keep the selection state of items already shown
                    if (page == 1) {
                        if (adapter.data.size > 0) {
                            // Selection is carried over by position, not by identity. For example,
                            // with 5 old items where index 1 was selected and 3 new items, new
                            // index 1 stays selected. minOf stops the copy at the shorter list.
                            for (i in 0 until minOf(it.size, adapter.data.size)) {
                                it[i].selected =
                                    adapter.data.get(i).selected
                            }
                        }
                    }

                    // Goes to the base adapter by default; the freight branch passes
                    // freightAdapter explicitly.
                    setListData(it)
                }
            }
            1 -> {
                viewModel.searchFreightList(page, pageSize) {
                    it.forEach { element ->
                        element.showSelect = viewModel.manage.value == 1
                    }

                    // keep the selection state of items already shown
                    if (page == 1) {
                        if (freightAdapter.data.size > 0) {
                            for (i in 0 until minOf(it.size, freightAdapter.data.size)) {
                                it[i].selected =
                                    freightAdapter.data.get(i).selected
                            }
                        }
                    }

                    setListData(it, freightAdapter)
                }
            }
        }
    }

    override fun recyclerView(): RecyclerView = findViewById(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById(R.id.ly_refresh)

    /**
     * Builds the empty-state view inside the refresh layout.
     */
    override fun blankView(): View {
        return refreshLayout().createBlankView(
            this,
            R.drawable.ic_none_order,
            150f,
            174f,
        )
    }

    @OnClick(id = "tx_manage")
    fun onManage() {
        viewModel.switchManage()
    }

    /**
     * The tab is set first so that searchList queries the product list. Resetting manage also
     * hides the checkboxes and the bottom bar.
     */
    @OnClick(id = "source_button")
    fun onSource() {
        viewModel.setType(0)
        viewModel.manage.value = 0
        searchList()
    }

    /**
     * Mirrors onSource for the freight tab.
     */
    @OnClick(id = "freight_button")
    fun onFreight() {
        viewModel.setType(1)
        viewModel.manage.value = 0
        searchList()
    }

    /**
     * Which selectAll value it sets is decided inside the view model.
     */
    @OnClick(id = "bn_all")
    fun onAll() {
        viewModel.switchSelectAll()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /**
     * Reachable only while bn_confirm is enabled, which canDelete allows only when at least one
     * item is selected.
     */
    @OnClick(id = "bn_confirm")
    fun onConfirm() {
        dialog.setConfirmColor(R.drawable.bk_blue_corner4)
        dialog.show()
    }

    /**
     * Enables the confirm button and colors it blue only if the current tab has at least one
     * selected item. An empty list or no selection leaves it gray and disabled.
     */
    private fun canDelete() {
        var selected = false
        if (viewModel.type.value == 0) {
            selected = adapter.data.any() { it.selected }
        }
        if (viewModel.type.value == 1) {
            if (freightAdapter.data.any { element ->
                    element.selected
                }) {
                selected = true
            }
        }

        val confirm = findViewById<Button>(R.id.bn_confirm)
        confirm.setBackgroundResource(
            if (selected) R.drawable.bk_blue_corner4 else R.drawable.bk_lightgray_corner4
        )
        confirm.isEnabled = selected
    }

}
