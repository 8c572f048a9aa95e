/*
 * Shows a paged list of products filtered by order status and by load and unload address. Status
 * options fetched through the view model become a grid of tappable cells. The selected cell's tag
 * and the address names returned by the search screen feed searchList, whose records go to
 * setProducts. The view model's page counter is shared state. A status tap, clear, search result,
 * refresh or resume sets it to 1 before searching, load-more increments it, and setProducts reads
 * it to decide between replacing and appending.
 */
package com.company.transport.source

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.component.RefreshLayout
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.createBlankView
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.adapter.SourceManageAdapter
import com.company.transport.product.SearchProductActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class SourceManageActivity : BaseActivity(R.layout.activity_source_manage), OnRefreshListener, OnLoadMoreListener {
    lateinit var viewModel: SourceManageViewModel
    lateinit var sourceManageAdapter: SourceManageAdapter
    /**
     * Currently highlighted status cell; its tag is the status value sent with each search, and
     * null means an empty status string is sent.
     */
    var lastStatusView: TextView? = null
    /**
     * Address filters are set from the search screen's result and cleared by onClear; both are
     * passed unchanged to every search.
     */
    private var loadAddressName: String? = ""
    private var unloadAddressName: String? = ""
    /**
     * When false, taps on status cells are ignored entirely, including the highlight change.
     */
    var clickable = true

    override fun addStatusBarHeight(): Float = 10f

    /**
     * Each time the screen resumes, the list is reloaded from the first page, replacing whatever
     * was shown.
     */
    override fun onResume() {
        super.onResume()
        viewModel.page = 1
        searchList()
    }

    override fun initViewModel() {
        viewModel = ViewModelProvider(this)[SourceManageViewModel::class.java]

        // The callback receives the fetched status options; a leading entry with value "0" is
        // prepended before they are laid out.
        viewModel.initOrderStatus {
            val data = JsonObject()
            data.addProperty("label", "全部")
            data.addProperty("value", "0")
            val array = JsonArray()
            array.add(data)
            array.addAll(it)

            // Status options are laid out four per table row
            var tableRow: TableRow? = null
            // A new row starts at indices 0, 4, 8 and so on; with the prepended entry plus five
            // fetched options, cells 0-3 fill the first row and cells 4-5 the second.
            array.forEachIndexed { index, datum ->
                if (index % 4 == 0) {
                    tableRow = TableRow(this).also {
                        findViewById<TableLayout>(R.id.ly_table).addView(it)
                    }
                }
                createOrderStatus(datum.asJsonObject, tableRow!!)
            }
            // Pad the last row with invisible cells so all cells keep the same width
            tableRow!!.run {
                val records = JsonObject()
                // The prepended entry guarantees at least one cell, so tableRow is set here; in
                // the six-cell example the second row has two children and the loop adds two
                // hidden cells built from an empty object.
                if (childCount < 4) {
                    while (4 > childCount) {
                        createOrderStatus(records, this, false)
                    }
                }
            }

        }

        // initViews dereferences this lateinit adapter, so initViewModel must run before
        // initViews. The adapter receives the view model and a refresh hook that re-runs the
        // first-page search.
        sourceManageAdapter = SourceManageAdapter(this)
        sourceManageAdapter.initViewModel(viewModel)
        sourceManageAdapter.setRefresh {
            onRefresh(findViewById<RefreshLayout>(R.id.ly_refresh))
        }
        findViewById<RecyclerView>(R.id.rv_content).run {
            adapter = sourceManageAdapter
        }
    }

    /**
     * No page is passed here, so callers set viewModel.page before calling; the status is the
     * highlighted cell's tag, or an empty string when nothing is selected.
     */
    private fun searchList() {
        val status = lastStatusView?.run {
            "${this.tag}"
        } ?: ""
        viewModel.searchList(status, loadAddressName, unloadAddressName) {
            // Gson's asJsonArray and asJsonObject throw if records is not an array of objects.
            val data = it["records"].asJsonArray.map { it.asJsonObject }
            setProducts(data)
        }
    }

    override fun initViews() {
        findViewById<RefreshLayout>(R.id.ly_refresh).run {
            setRefreshHeader(ClassicsHeader(this@SourceManageActivity))
            setRefreshFooter(ClassicsFooter(this@SourceManageActivity))
            setOnRefreshListener(this@SourceManageActivity)
            setOnLoadMoreListener(this@SourceManageActivity)

            // Starts with an empty list showing the placeholder view until the first search
            // returns.
            sourceManageAdapter.run {
                setNewInstance(null)
                setEmptyView(blankView())
            }

            // Content stops responding to touches while a refresh or load-more is running.
            setDisableContentWhenRefresh(true)
            setDisableContentWhenLoading(true)
            // Any scroll gesture hides the status grid, both when it starts and when it ends.
            setScrollListener(object : RefreshLayout.ScrollListener {
                override fun start() {
                    this@SourceManageActivity.findViewById<TableLayout>(R.id.ly_table).visibility = View.GONE
                }

                override fun end() {
                    this@SourceManageActivity.findViewById<TableLayout>(R.id.ly_table).visibility = View.GONE
                }
            })
        }
    }

    fun blankView(): View =
            findViewById<RefreshLayout>(R.id.ly_refresh).createBlankView(this, R.drawable.ic_none_order, 150f, 174f)

    /**
     * Builds one status cell, adds it to layout when one is given and returns it; label becomes
     * the text and value becomes the tag that searchList later sends. With show false the cell is
     * invisible but still takes its weighted share of the row.
     */
    private fun createOrderStatus(data: JsonObject, layout: ViewGroup?, show: Boolean = true) =
            TextView(this).apply {
                text = data.getString("label")
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                setTextColor(getColor(R.color.black))
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bk_gray_corner42)
                tag = data.getString("value")
                if (!show) {
                    visibility = View.INVISIBLE
                }
                val margin = DensityUtil.dp2px(6f)
                // Weight 1 on every cell splits the row width evenly, which is why short rows are
                // padded to four cells.
                layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(36f)).also {
                    it.weight = 1f
                    it.topMargin = margin
                    it.bottomMargin = margin
                    it.leftMargin = margin
                    it.rightMargin = margin
                }
                layout?.addView(this)
                // Tapping a cell moves the highlight from the previous cell to this one, copies
                // its label into the status button, closes the grid and restarts the search from
                // page 1.
                onClick(this) {
                    if (!clickable) {
                        return@onClick
                    }
                    if (lastStatusView != null) {
                        lastStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                        lastStatusView?.setTextColor(getColor(R.color.black))
                    }
                    setBackgroundResource(R.drawable.bk_blue_corner_solid2)
                    setTextColor(getColor(R.color.blue))
                    lastStatusView = this

                    switchStatus(true, text.toString())
                    this@SourceManageActivity.findViewById<TableLayout>(R.id.ly_table).visibility = View.GONE
                    viewModel.page = 1
                    searchList()
                }
            }

    /**
     * Page 1 results replace the list, or show the placeholder when empty; later pages append, or
     * show a toast when empty. Both the refresh and load-more indicators are finished regardless
     * of which one started the request.
     */
    private fun setProducts(products: List<JsonObject>) {
        if (viewModel.page == 1) {
            if (products.isNotEmpty()) {
                sourceManageAdapter.setList(products)
            } else {
                sourceManageAdapter.run {
                    setNewInstance(null)
                    setEmptyView(blankView())
                }
            }
        } else {
            if (products.isNotEmpty()) {
                sourceManageAdapter.run {
                    // Removes a placeholder that may remain from an empty first page before
                    // appending.
                    removeEmptyView()
                    addData(products)
                }
            } else {
                toast("暂无更多数据")
            }
        }
        findViewById<RefreshLayout>(R.id.ly_refresh).run {
            finishRefresh()
            finishLoadMore()
        }
    }

    /**
     * Toggles the status grid and keeps the button's highlight and arrow in step with whether the
     * grid is open.
     */
    @OnClick(id = "bn_status")
    fun onStatus() {
        if (findViewById<TableLayout>(R.id.ly_table).visibility == View.VISIBLE) {
            switchStatus(false)
            findViewById<TableLayout>(R.id.ly_table).visibility = View.GONE
        } else {
            switchStatus(true)
            findViewById<TableLayout>(R.id.ly_table).visibility = View.VISIBLE
        }
    }

    @OnClick(id = "ly_search")
    fun onSearchWay() {
        // Opens the address search screen with request code 204; the chosen addresses come back
        // through onActivityResult.
        Intent(this, SearchProductActivity::class.java).also {
            it.putExtra("from", "manage")
            it.putExtra("theme", "blue")
            startActivityForResult(it, 204)
        }
    }

    @OnClick(id = "bn_clear")
    fun onClear() {
        loadAddressName = ""
        unloadAddressName = ""
        findViewById<Touchable>(R.id.bn_clear).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tx_way).text = ""

        viewModel.page = 1
        searchList()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    /**
     * Only resultCode is checked, not requestCode. A missing extra leaves that filter null and the
     * route text shows a placeholder for that side; with only an unload address, the text is the
     * load placeholder, a comma, then that address.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log(resultCode)
        // The search screen returns the chosen load/unload addresses with result code 204
        if (resultCode == 204) {
            loadAddressName = data?.getStringExtra("loadAddressName")
            unloadAddressName = data?.getStringExtra("unloadAddressName")
            val load = if (loadAddressName.isNullOrEmpty()) "装货地" else loadAddressName
            val unload = if (unloadAddressName.isNullOrEmpty()) "卸货地" else unloadAddressName
            findViewById<TextView>(R.id.tx_way).run {
                text = "$load,$unload"
            }
            findViewById<Touchable>(R.id.bn_clear).visibility = View.VISIBLE

            viewModel.page = 1
            searchList()
        }
    }

    /**
     * Relies on bn_status holding a TextView at child 0 and an ImageView at child 1, because the
     * casts fail otherwise. An empty text keeps the current label, so onStatus only changes the
     * colour and the arrow.
     */
    private fun switchStatus(selected: Boolean, text: String = "") {
        val txView = findViewById<LinearLayout>(R.id.bn_status).getChildAt(0) as TextView
        val imgView = findViewById<LinearLayout>(R.id.bn_status).getChildAt(1) as ImageView
        txView.setTextColor(getColor(if (selected) R.color.blue else R.color.black))
        imgView.setBackgroundResource(if (selected) R.drawable.ic_select_up else R.drawable.ic_select_down)
        if (text.isNotEmpty()) {
            txView.text = text
        }
    }

    /**
     * Pull-to-refresh and the adapter's refresh hook both restart from the first page.
     */
    override fun onRefresh(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        viewModel.page = 1
        searchList()
    }

    /**
     * Advances the shared page counter so setProducts appends the next page instead of replacing
     * the list.
     */
    override fun onLoadMore(refreshLayout: com.scwang.smartrefresh.layout.api.RefreshLayout) {
        viewModel.page++
        viewModel.page
        searchList()
    }
}
