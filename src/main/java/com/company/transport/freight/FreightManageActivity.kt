/*
 * Shows a freight order list filtered by a status grid and a load/unload route, and reloads
 * through the base refresh list after each change. initViewModel builds the grid from the view
 * model's statuses plus a leading "0" entry, four cells per TableRow. Tapping a cell, clearing the
 * route or returning from the route search resets page to 1 and calls searchList. searchList sends
 * the chosen cell's tag and the addresses and passes the records to setListData.
 */
package com.company.transport.freight

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.RefreshLayout
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.createBlankView
import com.company.core.util.getString
import com.company.core.util.log
import com.company.transport.R
import com.company.transport.adapter.FreightManageAdapter
import com.company.transport.product.SearchProductActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.activity_freight_manage.*

class FreightManageActivity : RefreshListActivity<FreightManageAdapter, JsonObject>(R.layout.activity_freight_manage) {

    // The highlighted status cell. Its tag is the status value that searchList sends, and null
    // means no cell has been picked yet.
    var lastStatusView : TextView? = null
    @RefreshListViewModel
    lateinit var viewModel : FreightManageViewModel
    // Route filter set from the search screen's result and emptied by onClear. The addresses go to
    // the query, and the names are only shown in tx_way.
    private var loadAddressName : String? = ""
    private var unloadAddressName : String? = ""
    private var loadAddress : String? = ""
    private var unloadAddress : String? = ""
    // Checked first in each status cell's click handler; while it is false, taps on the grid do
    // nothing.
    var clickable = true

    override fun initViewModel() {
        super.initViewModel()
        viewModel = ViewModelProvider(this).get(FreightManageViewModel::class.java)
        viewModel.initOrderStatus { statuses ->
            val status = JsonObject()
            status.addProperty("label","全部")
            status.addProperty("value","0")
            val data = JsonArray()
            data.add(status)
            data.addAll(statuses)
            var row : TableRow? = null
            data.forEachIndexed { index, item ->
                if (index % 4 == 0) {
                    row = TableRow(this)
                    ly_table.addView(row)
                }
                createOrderStatus(item.asJsonObject, row!!)
            }
            // Pad the last row with hidden cells so the columns stay aligned
            if (row!!.childCount < 4) (row!!.childCount until 4).forEach { _ ->
                createOrderStatus(JsonObject(), row!!, false)
            }
        }
        adapter.setRefresh {
            onRefresh(ly_refresh)
        }
    }

    @RefreshListMethod
    fun searchList() {
        // Before any cell is tapped the status is an empty string; the leading grid entry sends
        // "0".
        val status = if (lastStatusView != null) lastStatusView?.tag.toString() else ""
        viewModel.searchList(page, pageSize, status, loadAddress, unloadAddress) {
            val list = ArrayList<JsonObject>()
            // The response must contain a records array. Each element is read as an object, and
            // any other shape throws inside the callback.
            for (element in it.get("records").asJsonArray) {
                list.add(element.asJsonObject)
            }
            setListData(list)
        }
    }

    override fun initViews() {
        adapter.initViewModel(viewModel)
        ly_refresh.setScrollListener(object : RefreshLayout.ScrollListener {
            override fun start() {
                ly_table.visibility = View.GONE
            }

            override fun end() {
                ly_table.visibility = View.GONE
            }
        })
    }

    override fun blankView() = ly_refresh.createBlankView(this, R.drawable.ic_none_order, 150f,174f)

    override fun refreshLayout(): SmartRefreshLayout = ly_refresh

    override fun recyclerView(): RecyclerView = rv_content

    override fun addStatusBarHeight() = 10f

    // Builds one equal-weight cell, 36dp tall with 6dp margins, tagged with the entry's value.
    // With show=false the cell is invisible but still takes space, which keeps padding cells
    // aligned.
    private fun createOrderStatus(data: JsonObject, layout: ViewGroup?, show : Boolean = true): TextView {
        val status = TextView(this)
        status.text = data.getString("label")
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        status.setTextColor(getColor(R.color.black))
        status.gravity = Gravity.CENTER
        status.setBackgroundResource(R.drawable.bk_gray_corner42)
        status.tag = data.getString("value")
        if (!show) status.visibility = View.INVISIBLE
        val margin = DensityUtil.dp2px(6f)
        val params = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(36f))
        params.weight = 1f
        params.topMargin = margin
        params.bottomMargin = margin
        params.leftMargin = margin
        params.rightMargin = margin
        layout?.addView(status, params)
        status.onClick {
            // A tap moves the orange highlight from lastStatusView to this cell, writes its label
            // into the header, hides the grid and reloads from page 1.
            if (!clickable) return@onClick
            if (lastStatusView != null) {
                lastStatusView?.setBackgroundResource(R.drawable.bk_gray_corner42)
                lastStatusView?.setTextColor(getColor(R.color.black))
            }
            status.setBackgroundResource(R.drawable.bk_orange_corner_solid2)
            status.setTextColor(getColor(R.color.orange_1))
            lastStatusView = status
            switchStatus(true, status.text.toString())
            ly_table.visibility = View.GONE
            page = 1
            searchList()
        }
        return status
    }

    @OnClick(id = "bn_status")
    fun onStatus() {
        // Toggles the grid's visibility, and switchStatus colours the header arrow to match. The
        // header text keeps the last chosen label.
        if (ly_table.visibility == View.VISIBLE) {
            switchStatus(false)
            ly_table.visibility = View.GONE
        }else {
            switchStatus(true)
            ly_table.visibility = View.VISIBLE
        }
    }

    @OnClick(id = "ly_search")
    fun onSearchWay() {
        val intent = Intent(this, SearchProductActivity::class.java)
        intent.putExtra("from", "manage")
        intent.putExtra("theme","orange")
        // Opens the route search with request code 204. onActivityResult then checks the result
        // code against the same number.
        startActivityForResult(intent, 204)
    }

    @OnClick(id = "bn_clear")
    fun onClear() {
        loadAddressName = ""
        unloadAddressName = ""
        loadAddress = ""
        unloadAddress = ""
        bn_clear.visibility = View.INVISIBLE
        tx_way.text = ""
        page = 1
        searchList()
    }

    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        log(resultCode)
        // Only a result code of 204 applies the returned route; any other result leaves the
        // current filter as it was.
        when (resultCode) {
            204 -> {
                loadAddressName = data?.getStringExtra("loadAddressName")
                unloadAddressName = data?.getStringExtra("unloadAddressName")
                loadAddress = data?.getStringExtra("loadAddress")
                unloadAddress = data?.getStringExtra("unloadAddress")
                tx_way.text = "$loadAddressName,$unloadAddressName"
                bn_clear.visibility = View.VISIBLE
                page = 1
                searchList()
            }
        }
    }

    private fun switchStatus(show : Boolean, text : String = "") {
        // bn_status must hold a TextView at child 0 and an ImageView at child 1, or the casts
        // throw. An empty text keeps the current label.
        val tx_status = bn_status.getChildAt(0) as TextView
        val image = bn_status.getChildAt(1) as ImageView
        tx_status.setTextColor(if (show) getColor(R.color.orange_1) else getColor(R.color.black))
        image.setBackgroundResource(if (show) R.drawable.ic_select_up_orange else R.drawable.ic_select_down)
        if (text.isNotEmpty()) tx_status.text = text
    }
}
