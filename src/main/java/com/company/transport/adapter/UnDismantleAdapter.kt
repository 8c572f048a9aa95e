/*
 * Binds raw JsonObject orders to item_product_manage rows. The serial number and status come from
 * the top level, while route, product and transport data come from the first contractInfoVo entry.
 * convert hides the cash, completion-time, contract and delete views and fills the rest with
 * titled contents. viewModel is lateinit, so initViewModel must run before it is read.
 */
package com.company.transport.adapter

import android.content.Context
import android.os.Handler
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.ConfirmDialog
import com.company.core.component.TitleText
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.core.util.setTitle
import com.company.transport.R
import com.company.transport.entity.Inventory
import com.company.transport.entity.toJsonString
import com.company.transport.source.SourceManageViewModel
import com.google.gson.JsonObject
import java.math.RoundingMode
import java.text.DecimalFormat

class UnDismantleAdapter(context: Context?): BaseQuickAdapter<JsonObject, BaseViewHolder>(R.layout.item_product_manage, null) {
    /**
     * Built at construction, so a null context throws here.
     */
    var confirmDialog: ConfirmDialog = ConfirmDialog(context!!, R.layout.dialog_confirm)

    private val handler = Handler()
    lateinit var viewModel: SourceManageViewModel
    fun initViewModel(viewModel: SourceManageViewModel) {
        this.viewModel = viewModel
    }
    /**
     * Returns serialNumber if it starts with TP_PRODUCT, otherwise psn if that does, otherwise an
     * empty string.
     */
    private fun getNumber(item: Inventory): String {
        var number = item.serialNumber
        var productId = item.psn
        var sn = ""
        if (number.startsWith("TP_PRODUCT")) {
            sn = number
        } else if (productId.startsWith("TP_PRODUCT")){
            sn = productId
        }
        return sn
    }
    
    override fun convert(holder: BaseViewHolder, item: JsonObject) {
        log(item.toJsonString())
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR
        holder.setText(R.id.tx_serial_number, item.getString("serialNumber"))
        holder.setText(R.id.tx_product_status, item.getString("orderStatus"))
        // Only the first contract and its first product are shown; an empty contractInfoVo or
        // products array makes the index lookup throw.
        val contractInfo = item.getAsJsonArray("contractInfoVo")[0].asJsonObject
        val lines = contractInfo.getAsJsonObject("transportLines")
        val products = contractInfo.getAsJsonArray("products")[0].asJsonObject
        val transport = contractInfo.getAsJsonObject("transport")

        // 起运地
        val titleText = holder.getView<TitleText>(R.id.tt_start_city)
        // Element 2 is the title, and elements 0 and 1 form the content. For example [A, B, C]
        // gives title C and content "A B", while [A] gives an empty title and "A ". At least one
        // element is required.
        val loadAddressName = lines.getAsJsonArray("loadAddressName")
        val loadName0 = if (loadAddressName.size() > 2)  loadAddressName[2].asString else ""
        titleText.setTitle(loadName0)
        titleText.setContent("${loadAddressName[0].asString} ${if (loadAddressName.size() > 1) loadAddressName[1].asString else ""}")

        // 目的地
        holder.setText(R.id.tx_mileage, "${lines.getString("mileage")}km")
        val unloadTitleText = holder.getView<TitleText>(R.id.tt_end_city)
        val unloadAddressName = lines.getAsJsonArray("unloadAddressName")
        // Same layout rules as the load address.
        val unloadName0 = if (unloadAddressName.size() > 2)  unloadAddressName[2].asString else ""
        unloadTitleText.setTitle(unloadName0)
        unloadTitleText.setContent("${unloadAddressName[0].asString} ${if (unloadAddressName.size() > 1) unloadAddressName[1].asString else ""}")

        // 数量
        holder.setTitle(R.id.tt_num, "数量")
        holder.setContent(R.id.tt_num, "${format2(products.getString("num"))}吨")

        // 车辆
        holder.setTitle(R.id.tt_car_number, "邀约车次")
        holder.setContent(R.id.tt_car_number, "${transport.getString("trainNumber")}车")
        // Truncated to two decimals, e.g. 9999.999 gives "9999.99元".
        var expectCost = df.format(lines.getDouble("expectCost")) + "元"
        // Costs above 10000 are shown in ten-thousands: 123456.78 divides to 12.345678 and FLOOR
        // formatting gives "12.34", which passes through format2 before 万元 is appended. Exactly
        // 10000 stays in 元.
        if (lines.getDouble("expectCost") > 10000) {
            expectCost = df.format(lines.getDouble("expectCost")/10000)
            expectCost = "${format2(expectCost)}万元"
        }
        holder.setTitle(R.id.tt_expect_cost, "预估运费")
        holder.setContent(R.id.tt_expect_cost, expectCost)
        holder.setGone(R.id.tv_bespoke_cash, true)
        holder.setGone(R.id.tt_completion_time, true)
        holder.setGone(R.id.tt_break_cash, true)
        holder.setGone(R.id.tt_contract, true)
        holder.setText(R.id.tx_linePrice, "${format2(lines.getString("linePrice"))}" )
        holder.setText(R.id.tx_currentLinePrice, "${format2(lines.getString("preLinePrice"))}" )
        // unit 1 selects the per-ton price labels; every other value selects the per-vehicle
        // labels.
        if (products.getInt("unit") != 1) {
            holder.setText(R.id.tx_unitName1, "元/车" )
            holder.setText(R.id.tx_unitName2, "元/车公里" )
        } else {
            holder.setText(R.id.tx_unitName1, "元/吨" )
            holder.setText(R.id.tx_unitName2, "元/吨公里" )
        }
        holder.setVisible(R.id.tv_delete, false)
    }

}
