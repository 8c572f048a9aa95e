/*
 * Shows a read-only detail screen for one inventory record: a header filled once from the JSON
 * passed in the intent, and a list of sub-contract entries fetched through DismantleViewModel.
 * initViewModel drives the flow in order: it creates the view model, renders the header through
 * initParent, then requests the detail, whose subContractInfoVos array becomes the list data. The
 * override methods hand the refreshing base class its RecyclerView, refresh layout and empty view.
 * Pull-to-refresh and load-more are both switched off, so that single request is the only thing
 * that fills the list.
 */
package com.company.transport.dismantle

import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.company.core.annotation.OnClick
import com.company.core.annotation.RefreshListMethod
import com.company.core.annotation.RefreshListViewModel
import com.company.core.base.RefreshListActivity
import com.company.core.component.TitleText
import com.company.core.util.createBlankView
import com.company.core.util.formatTo
import com.company.transport.R
import com.company.transport.adapter.UnDismantleAdapter
import com.company.transport.entity.Inventory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The adapter's items are raw JsonObject entries, taken unchanged from the detail response.
 */
class UnDismantleListActivity :
    RefreshListActivity<UnDismantleAdapter, JsonObject>(R.layout.activity_undismantle_list) {

    /**
     * Assigned in initViewModel; because it is lateinit, reading it before then throws.
     */
    @RefreshListViewModel
    lateinit var viewModel: DismantleViewModel

    private fun getNumber(serialNumber: String, psn: String, key: String): String {
        var number: String
        number = if (serialNumber.startsWith(key)) {
            serialNumber
        } else {
            if (psn.startsWith(key)) {
                psn
            } else {
                ""
            }
        }
        return number
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel = ViewModelProvider(this)[DismantleViewModel::class.java]
        // All three extras are required: a missing serialNumber or psn fails on !!, and data must
        // parse to a JSON object or asJsonObject throws.
        val serialNumber =
            intent.getStringExtra("serialNumber")!!
        val psn = intent.getStringExtra("psn")!!
        val parent = JsonParser.parseString(
            intent.getStringExtra("data")
        ).asJsonObject
        // The header uses only the intent data, so it is shown before the detail request returns.
        initParent(parent)
        viewModel.getDetail(serialNumber, psn) {
            val content = ArrayList<JsonObject>()
            // When subContractInfoVos is JSON null, setListData is never called and the list is
            // left unset.
            if (!it.get("subContractInfoVos").isJsonNull) {
                it.getAsJsonArray("subContractInfoVos").forEach { item ->
                    val future = item.asJsonObject
                    content.add(future)
                }
                setListData(content)
            }
        }
    }

    private fun initParent(parent: JsonObject) {
        // Keeps at most two decimals, rounded toward negative infinity: 12.349 formats as 12.34,
        // and 5.0 formats as 5.
        val format = DecimalFormat("0.##")
        format.roundingMode = RoundingMode.FLOOR
        val inventory = formatTo(
            parent, Inventory::class.java)
        val countdownLimit = findViewById<TextView>(R.id.tx_times_2)
        countdownLimit.text = Html.fromHtml(
            "距签约时限还有<font color='#FF2E37'>" + inventory.signCountdown + "</font>天",
            Html.FROM_HTML_MODE_LEGACY
        )
        findViewById<TextView>(R.id.tx_serialNumber)
            .text = inventory.serialNumber
        findViewById<TextView>(R.id.tx_orderStatus)
            .text = inventory.divideStateName

        val fromAddress = inventory.loadAddressName
        val iiFrom = findViewById<TitleText>(R.id.item_from)
        // Element 0 is always read, so the address list must not be empty, and element 2, when
        // present, must not be null. For [A, B, C] the title is C and the content is "A B"; for
        // [A] the title is empty and the content is A followed by a space.
        iiFrom.setTitle(if (fromAddress.size > 2) fromAddress[2]!! else "")
        iiFrom.setContent("${fromAddress[0]} ${if (fromAddress.size > 1) fromAddress[1] else ""}")
        findViewById<TextView>(R.id.tx_meters).text =
            StringBuilder().append(inventory.mileage).append("km").toString()
        val toAddress = inventory.unloadAddressName
        val itFrom = findViewById<TitleText>(R.id.item_to)
        itFrom.setTitle(if (toAddress.size > 2) toAddress[2]!! else "")
        itFrom.setContent("${toAddress[0]} ${if (toAddress.size > 1) toAddress[1] else ""}")

        findViewById<TitleText>(R.id.item_transportType).setTitle("剩余数量")
        findViewById<TitleText>(R.id.item_transportType).setContent("${inventory.remainProductNum}吨")
        findViewById<TitleText>(R.id.item_contractAttribute)
            .setTitle("剩余车次")
        findViewById<TitleText>(R.id.item_contractAttribute)
            .setContent(inventory.remainTrainNum.toString() + "车")

        val stringYJFei = "${format.format(inventory.expectCost)}元"
        // The test uses the truncated integer part, so 25000.5 is shown in units of ten thousand
        // as 2.5 (2.50005 floored), while 10000 and 10000.9 keep the plain form.
        val yjf = if (inventory.expectCost.toInt() > 10000) {
            stringYJFei.replace(
                "${format.format(inventory.expectCost)}元",
                "${format.format(inventory.expectCost.toDouble() / 10000)}万元"
            )
        } else {
            stringYJFei
        }
        findViewById<TitleText>(R.id.item_productNameName)
            .setTitle("预估运费")
        findViewById<TitleText>(R.id.item_productNameName)
            .setContent(yjf)

        findViewById<TitleText>(R.id.item_expectCost)
            .setTitle("预约金")
        findViewById<TitleText>(R.id.item_expectCost)
            .setContent("${format.format(inventory.bespokeCash)}元")
        // GONE removes these rows and the issue block from the layout instead of only hiding them.
        findViewById<TitleText>(R.id.item_tradeTimes)
            .visibility = View.GONE
        findViewById<TitleText>(R.id.item_payDeadline)
            .visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_issue)
            .visibility = View.GONE

        findViewById<TextView>(R.id.tx_linePrice)
            .text = inventory.linePrice.toString()
        findViewById<TextView>(R.id.tx_preLinePrice)
            .text = inventory.preLinePrice.toString()
        // Only a unit of exactly 1 picks the second pair of unit labels; every other value picks
        // the first pair.
        if (inventory.unit != 1) {
            findViewById<TextView>(R.id.tx_linePrice_unit)
                .text = "元/车"
            findViewById<TextView>(R.id.tx_preLinePrice_unit)
                .text = "元/车公里"
        } else {
            findViewById<TextView>(R.id.tx_linePrice_unit)
                .text = "元/吨"
            findViewById<TextView>(R.id.tx_preLinePrice_unit)
                .text = "元/吨公里"
        }
        // INVISIBLE hides the divider but keeps its space in the layout.
        findViewById<View>(R.id.split).visibility = View.INVISIBLE
    }

    /**
     * With both gestures off, the list never reloads after the one detail request.
     */
    override fun initViews() {
        findViewById<SmartRefreshLayout>(R.id.ly_refresh)
            .setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.ly_refresh)
            .setEnableLoadMore(false)
    }

    override fun recyclerView(): RecyclerView = findViewById<RecyclerView>(R.id.rv_content)

    override fun refreshLayout(): SmartRefreshLayout = findViewById<SmartRefreshLayout>(R.id.ly_refresh)

    override fun blankView(): View {
        return findViewById<SmartRefreshLayout>(R.id.ly_refresh)
            .createBlankView(this, R.drawable.ic_none_order, 150f, 174f, false)
    }

    /**
     * Bound by the id string in the OnClick annotation; it closes the screen.
     */
    @OnClick(id = "bn_back")
    fun onBack() {
        finish()
    }

    @RefreshListMethod
    fun refreshList() {
    }

}
