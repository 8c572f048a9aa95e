/*
 * A FrameLayout row for one transport route in the freight publish form: it inflates item_way,
 * sends the add, load-address, unload-address and delete actions to callbacks set by its owner,
 * and recomputes price figures. Typing a line price writes it into the view model's transport line
 * at index and reruns initViews. initViews reads the route's data together with the view model's
 * transportInfoVo and splitProfit. When coordinates and positive settings exist, it asks
 * cityViewModel.mileage for the route distance, then fills the mileage and cost fields and stores
 * the raw results back through setTransportLine. notifyDataChanged swaps in new data and
 * recomputes.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.company.core.component.ConfirmDialog
import com.company.core.component.FormItem
import com.company.core.component.FormLabel
import com.company.core.component.onClick
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.replaces
import com.company.transport.R
import com.company.transport.city.CityViewModel
import com.company.transport.publish.FreightPublishActivity
import com.company.transport.publish.FreightPublishViewModel
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * index is the route's position, so only routes after the first get a delete button; end hides the
 * add area permanently, even when showAdd(true) is called.
 */
class WayItem(
    context: Context,
    var data: JsonObject,
    var index: Int,
    var cityViewModel: CityViewModel,
    var viewModel: FreightPublishViewModel,
    var end: Boolean = false
) : FrameLayout(context) {
    /**
     * These four lateinit callbacks must be set through the setters before the user clicks;
     * invoking an unset one throws UninitializedPropertyAccessException.
     */
    lateinit var onAddCallback: () -> Unit
    lateinit var onLoadAddressCallback: () -> Unit
    lateinit var onUnloadAddressCallback: () -> Unit
    lateinit var onDeleteCallback: () -> Unit

    /**
     * Assigned near the end of init(), after the delete click handler is registered; this works
     * because the handler only runs on a later click.
     */
    private lateinit var confirmDialog: ConfirmDialog

    init {
        // Inflating with a null parent means the layout's root layout_ attributes are not applied;
        // the inflated view is then added as this frame's only child.
        addView(LayoutInflater.from(context).inflate(R.layout.item_way, null))
        init()
    }

    private fun init() {
        // The title shows a 1-based number, so index 0 displays as route 1.
        findViewById<TextView>(R.id.tx_title).text = "运输线路${index+1}"
        if (end) {
            findViewById<FrameLayout>(R.id.ly_add).visibility = GONE
        }

        onClick(findViewById<LinearLayout>(R.id.bn_add)) {
            onAddCallback()
        }

        onClick(findViewById<FormItem>(R.id.item_loadAddress)) {
            onLoadAddressCallback()
        }

        onClick(findViewById<FormItem>(R.id.item_unloadAddress)) {
            onUnloadAddressCallback()
        }

        if (index > 0) {
            findViewById<TextView>(R.id.tx_delete).visibility = VISIBLE
            onClick(findViewById<TextView>(R.id.tx_delete)) {
                confirmDialog.show()
            }
        }

        findViewById<FormLabel>(R.id.item_linePrice).onTextChanged {
            // A value starting with "." such as ".5" is rejected and the field is reset to "5"
            // instead of being stored.
            if (!it.startsWith(".")) {
                // The same text is stored under both linePrice and yuanChe for this route index.
                viewModel.setTransportLine("linePrice", it, index)
                viewModel.setTransportLine("yuanChe", it, index)
                val ctx = context
                // The form re-check only runs when the row is hosted directly in
                // FreightPublishActivity.
                if (ctx is FreightPublishActivity) {
                    ctx.check()
                }

                initViews()
            } else {
                // a leading "." is not accepted; drop it from the input
                findViewById<FormLabel>(R.id.item_linePrice).setContent(it.substring(1), false)
            }
        }

        confirmDialog = ConfirmDialog(context, R.layout.dialog_confirm)
        confirmDialog.init {
            confirmDialog.initText(
                it,
                "删除路线",
                "确定要删除该条路线吗?",
                "取消",
                "确定",
                { onDeleteCallback() }
            )
            it.findViewById<View>(R.id.confirm_button).setBackgroundResource(R.drawable.bk_orange_corner4)
        }

        initViews()
    }

    private fun initViews() {
        val loadAddressName = data.getString("loadAddressName")
        val unloadAddressName = data.getString("unloadAddressName")
        setLoadAddress(loadAddressName)
        setUnloadAddress(unloadAddressName)

        // setContentIfNotEqual leaves the price field alone when it already holds the stored
        // yuanChe text.
        findViewById<FormLabel>(R.id.item_linePrice).setContentIfNotEqual(data.getString("yuanChe"))

        var loadLatitudeLongitude = data.getString("loadLatitudeLongitude")
        var unloadLatitudeLongitude = data.getString("unloadLatitudeLongitude")

        // Both LiveData values must already be set before the row is built or refreshed; a null
        // throws from !!.
        val transportInfo: JsonObject = viewModel.transportInfoVo.value!!
        val splitProfit: JsonObject = viewModel.splitProfit.value!!
        val agentNumber: Int = transportInfo.getInt("agentNumber")
        var overallLoad = transportInfo.getDouble("overallLoad")
        val splitProfitPercent = splitProfit.getDouble("splitProfitPercent")
        val bespokePercent = transportInfo.getDouble("bespokePercent")
        val breakPercent = transportInfo.getDouble("breakPercent")

        // Output keeps at most two decimals and truncates: 12.349 gives "12.34" and 3.0 gives "3".
        val fm = DecimalFormat("0.##")
        fm.roundingMode = RoundingMode.FLOOR

        log("loadLatitudeLongitude:$loadLatitudeLongitude,unloadLatitudeLongitude:$unloadLatitudeLongitude")
        // If any input is missing or any setting is zero or negative, nothing is requested and the
        // price fields keep their previous contents and visibility.
        if (loadLatitudeLongitude.isNotEmpty() && unloadLatitudeLongitude.isNotEmpty() && findViewById<FormLabel>(R.id.item_linePrice).value.isNotEmpty() && agentNumber>0 && overallLoad>0 && bespokePercent>0 && breakPercent>0) {
            loadLatitudeLongitude = format(loadLatitudeLongitude)
            unloadLatitudeLongitude = format(unloadLatitudeLongitude)
            cityViewModel.mileage(loadLatitudeLongitude, unloadLatitudeLongitude) {
                // Only a response with status 0 is used, and only its first route; any other
                // status leaves the fields unchanged.
                if (it.getInt("status") == 0) {
                    val result = it.getAsJsonObject("result")
                    val routes = result.getAsJsonArray("routes")
                    val obj = routes[0].asJsonObject
                    val distance = obj.getInt("distance")//路程，单位是米
                    val duration = obj.getInt("duration")//行驶时长

                    val linePrice = if (findViewById<FormLabel>(R.id.item_linePrice).value.isEmpty()) 0.0 else findViewById<FormLabel>(R.id.item_linePrice).value.toDouble()
                    var mileage = BigDecimal(distance).divide(BigDecimal(1000))
                    // Metres become whole kilometres by truncation: 12345 m gives 12.345 and then
                    // 12. The next line uses this value in expectCost = linePrice × km ×
                    // agentNumber, e.g. 2.5 × 12 × 3 = 90.0.
                    mileage = mileage.toDouble().toInt().toBigDecimal()
                    //预计运费
                    val expectCost: Double = linePrice * mileage.toInt() * agentNumber
                    findViewById<FormLabel>(R.id.item_mileage).setContent(fm.format(mileage))

                    // The per-ton price is linePrice divided by each agent's share of overallLoad,
                    // rounded half-up to two places: 2.5 / (30 / 3) = 0.25.
                    var yuanDun = BigDecimal(linePrice/(overallLoad/agentNumber)).setScale(2, RoundingMode.HALF_UP).toString()
                    yuanDun = format2(yuanDun)
                    findViewById<FormLabel>(R.id.item_preLinePrice).setContent(yuanDun)
                    // Costs above 10000 are shown scaled down by 10000 with the larger unit label,
                    // so 25000 shows as "2.5".
                    if (expectCost > 10000) {
                        findViewById<FormLabel>(R.id.item_expectCost).setContent(
                            fm.format(
                                expectCost / 10000
                            )
                        )
                        findViewById<FormLabel>(R.id.item_expectCost).setLabel("万元")
                    } else {
                        findViewById<FormLabel>(R.id.item_expectCost).setContent(
                            fm.format(expectCost)
                        )
                        findViewById<FormLabel>(R.id.item_expectCost).setLabel("元")
                    }
                    // A zero profit percentage hides the profit row entirely.
                    if (splitProfitPercent==0.0) {
                        findViewById<FormLabel>(R.id.item_expectProfit).visibility = GONE
                    } else {
                        // Profit is percent × cost / 100; the larger-unit branch divides by
                        // 1000000 to combine the /100 and /10000 steps. For example, 5% of 300000
                        // is 15000, which shows as "1.5".
                        if (splitProfitPercent*expectCost/100 > 10000) {
                            findViewById<FormLabel>(R.id.item_expectProfit).setContent(
                                fm.format(
                                    (splitProfitPercent * expectCost) / 1000000
                                )
                            )
                            findViewById<FormLabel>(R.id.item_expectProfit).setLabel("万元")
                        } else {
                            findViewById<FormLabel>(R.id.item_expectProfit).setContent(
                                fm.format(
                                    (splitProfitPercent * expectCost) / 100
                                )
                            )
                            findViewById<FormLabel>(R.id.item_expectProfit).setLabel("元")
                        }
                    }
                    // The two deposit-like amounts are percentages of the expected cost: 10% of 90
                    // gives 9.
                    findViewById<FormLabel>(R.id.item_bespokeCash)
                        .setContent(fm.format(expectCost * bespokePercent / 100))

                    findViewById<FormLabel>(R.id.item_breakCash)
                        .setContent(fm.format(expectCost * breakPercent / 100))
                    findViewById<LinearLayout>(R.id.ly_price).visibility = VISIBLE

                    // The view model receives unrounded, unscaled values, unlike the formatted
                    // display text above.
                    viewModel.setTransportLine("mileage", mileage.toInt(), index)
                    viewModel.setTransportLine("expectCost", expectCost, index)
                    viewModel.setTransportLine("expectProfit", splitProfitPercent*expectCost/100, index)
                    viewModel.setTransportLine("bespokeCash", expectCost * bespokePercent / 100, index)
                    viewModel.setTransportLine("breakCash", expectCost * breakPercent / 100, index)
                    viewModel.setTransportLine("yuanDun", yuanDun, index)
                }
            }
        }
    }

    // strips brackets, quotes and whitespace, then swaps the two coordinates
    private fun format(address: String): String {
        var result = address
        result = result.replaces(arrayOf("[", "]"), "")
            .replace("\"","")
            .replace("\n","")
            .replace(" ", "").trim()
        // Only a two-part value is swapped: "[116.4, 39.9]" becomes "39.9,116.4". Any other value
        // is returned stripped but in its original order.
        val split = result.split(",")
        if (split.size==2) {
            result = "${split[1]},${split[0]}"
        }
        return result
    }

    /**
     * Each setter replaces the callback; calling it again overrides the earlier one.
     */
    fun setAddCallback(request: () -> Unit) {
        onAddCallback = request
    }

    fun setLoadAddressCallback(request: () -> Unit) {
        onLoadAddressCallback = request
    }

    fun setUnloadAddressCallback(request: () -> Unit) {
        onUnloadAddressCallback = request
    }

    fun setDeleteCallback(request: () -> Unit) {
        onDeleteCallback = request
    }

    fun setLoadAddress(text: String) {
        findViewById<FormItem>(R.id.item_loadAddress).setContent(text)
    }

    fun setUnloadAddress(text: String) {
        findViewById<FormItem>(R.id.item_unloadAddress).setContent(text)
    }

    /**
     * Refreshes the address fields and the price field from the new object, then repeats the
     * mileage request when the inputs allow it.
     */
    fun notifyDataChanged(data: JsonObject) {
        this.data = data
        initViews()
    }

    fun showAdd(show: Boolean) {
        // The add area is shown only when show is true and the row is not the end row.
        findViewById<FrameLayout>(R.id.ly_add).visibility = if (show && !end) VISIBLE else GONE
    }
}
