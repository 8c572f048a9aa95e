/*
 * Shows the details of one carrier contract. It reads shipping times, a serial number and a
 * completion flag from the launching intent, asks CarryViewModel to load the contract by that
 * serial number, and fills the address, product, shipping, freight, deduction, shipper, carrier
 * and order views from the JSON object passed to the callback. A scroll listener shows a
 * back-to-top button once the page scrolls far enough. The two click handlers either scroll back
 * to the top or close the screen.
 */
package com.company.transport.carry

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.company.core.annotation.OnClick
import com.company.core.base.BaseActivity
import com.company.core.base.callback
import com.company.core.component.FormItem
import com.company.core.component.TitleText
import com.company.core.util.DensityUtil
import com.company.core.util.format2
import com.company.core.util.getDouble
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.toFixString
import com.company.transport.R
import com.google.gson.JsonObject

class CarryMoreActivity : BaseActivity(R.layout.activity_carry_more) {

    /**
     * Assigned in initViewModel. Because it is lateinit, any read before that call throws.
     */
    lateinit var carryViewModel: CarryViewModel

    override fun initViews() {
        // 滚动控制
        findViewById<ScrollView>(R.id.ly_scroll).setOnScrollChangeListener { v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > DensityUtil.dp2px(100f)) {
                findViewById<FrameLayout>(R.id.bn_top).visibility = View.VISIBLE
            } else {
                // GONE, not INVISIBLE, so the hidden button also gives up its layout space.
                findViewById<FrameLayout>(R.id.bn_top).visibility = View.GONE
            }
        }
    }

    override fun initViewModel() {
        // The extras are read once here and captured by the callback below; getStringExtra yields
        // null for any missing key.
        val expectedShippingTime =intent.getStringExtra("expected_shipping_time")
        val shippingTime = intent.getStringExtra("shipping_time")
        val itemId = intent.getStringExtra("serialNumber")
        // An absent flag defaults to 0, which the check at the end of the callback treats the same
        // as "not complete".
        val isComplete = intent.getIntExtra("isComplete", 0)
        carryViewModel = ViewModelProvider(this)[CarryViewModel::class.java]
        // The callback is registered before getInfo is called in the same chain, so the loaded
        // result always has a listener.
        carryViewModel.info.callback { it: JsonObject ->
            findViewById<TextView>(R.id.tx_loadFullAddress)
                .text = it.getString("loadingPlace") // 供货方地址
            findViewById<TextView>(R.id.tx_unloadFullAddress)
                .text = it.getString("unloadingPlace") // 收货方地址

            // 产品信息
            findViewById<TitleText>(R.id.item_category)
                .setContent(it.getString("category")) // 产品品类
            findViewById<TitleText>(R.id.item_productName)
                .setContent(it.getString("productName")) // 产品名称
            findViewById<TitleText>(R.id.item_tonnageCarried)
                .setContent(it.getString("tonnageCarried").format2())// 供货总吨位

            // 发货信息
            findViewById<TitleText>(R.id.item_shipping_time)
                .setContent(shippingTime) // 上次发货时间
            findViewById<TitleText>(R.id.item_expected_shipping_time)
                .setContent(expectedShippingTime) // 预计下次发货
            findViewById<TitleText>(R.id.item_shippingTime)
                .setContent(it.getString("shippingTime")) // 发货时效

            // 运价信息
            val freightUnitPrice = it.getString("freightUnitPrice")
            // The price text is split on the per-ton unit. For example, "500元/吨(30元/吨)" gives
            // ["500", "(30", ")"]: part 0 is the goods price, and part 1 with "(" removed is the
            // freight price.
            val split = freightUnitPrice.split("元/吨")
            if (split.size == 3) {
                findViewById<TextView>(R.id.tx_unitPriceOfGoods).text = split[0] // 货物单价
                findViewById<TextView>(R.id.tx_freightUnitPrice).text = split[1].replace("(", "") // 运价单价
            } else {
                // Any text that does not split into three parts is handled as per-vehicle pricing
                // and split on that unit instead.
                val split = freightUnitPrice.split("元/车")
                findViewById<TextView>(R.id.tx_unitPriceOfGoods).text = split[0] // 货物单价
                findViewById<TextView>(R.id.tx_freightUnitPrice).text = split[1].replace("(", "") // 运价单价
                // Only this branch rewrites the unit labels; the per-ton branch leaves whatever
                // text the labels already hold.
                findViewById<TextView>(R.id.tx_unitPriceOfGoods_unit).text = "元/车" // 货物单价
                findViewById<TextView>(R.id.tx_freightUnitPrice_unit).text = "元/车公里" // 运价单价
            }

            // 扣点信息
            val chargingFineCompAppVo = it.getAsJsonObject("chargingFineCompAppVo")
            findViewById<FormItem>(R.id.item_zeroingMethod)
                .setContent(chargingFineCompAppVo.getString("zeroingMethod")) // 货款结算方式
            // The fees are read as doubles and formatted by toFixString before being shown with a
            // yuan suffix.
            findViewById<FormItem>(R.id.item_loadCost)
                .setContentVisible(chargingFineCompAppVo.getDouble("loadingFee").toFixString(), "元") // 装车费
            findViewById<FormItem>(R.id.item_unloadCost)
                .setContentVisible(chargingFineCompAppVo.getDouble("unloadingFee").toFixString(), "元") // 卸车费
            // A poundOrderType of 1 means one weigh ticket, and every other value is shown as two.
            findViewById<FormItem>(R.id.item_poundBill)
                .setContent(if (chargingFineCompAppVo.getInt("poundOrderType") == 1) "一张磅单" else "两张磅单") // 磅单
            findViewById<FormItem>(R.id.item_fixedDeductionMoney)
                .setContentVisible(chargingFineCompAppVo.getString("fixedDeduction"), "元/单") // 定量扣款
            findViewById<FormItem>(R.id.item_loseTonsDeductionMoney)
                .setContentVisible(chargingFineCompAppVo.getString("loseTonsDeduction"), "元/吨") // 亏吨扣款
            findViewById<FormItem>(R.id.item_increaseTonsDeductionMoney)
                .setContentVisible(chargingFineCompAppVo.getString("increaseTonsDeduction"), "元/吨") // 超吨扣款
            findViewById<FormItem>(R.id.item_description)
                .setContentVisible(chargingFineCompAppVo.getString("description"), "") // 其他说明

            // 供货方信息
            val shipperInformationVo = it.getAsJsonObject("shipperInformationCompAppVo")
            findViewById<FormItem>(R.id.item_companyName)
                .setContent(shipperInformationVo.getString("companyName")) // 公司名称
            findViewById<FormItem>(R.id.item_phone)
                .setContent(shipperInformationVo.getString("phone")) // 联系电话

            // 承运方信息
            val carrierInformationVo = it.getAsJsonObject("carrierInformationCompAppVo")
            findViewById<FormItem>(R.id.item_name)
                .setContent(carrierInformationVo.getString("name")) // 公司名称
            findViewById<FormItem>(R.id.item_user_phone)
                .setContent(carrierInformationVo.getString("phone")) // 联系电话
            findViewById<FormItem>(R.id.item_mark)
                .setContent(carrierInformationVo.getString("mark")) // 职位
            findViewById<FormItem>(R.id.item_transportationCategory)
                .setContent(carrierInformationVo.getString("transportationCategory")) // 运输种类

            // 标准运价详情
            val orderStatusVo = it.getAsJsonObject("orderStatusCompAppVo")
            findViewById<FormItem>(R.id.item_orderNumber)
                .setContent(orderStatusVo.getString("orderNumber")) // 订单编号
            findViewById<FormItem>(R.id.item_carrierNumber)
                .setContent(orderStatusVo.getString("carrierNumber")) // 承运单号

            // 是否有上次发货时间
            if (isComplete != 1) {
                // This replaces the last shipping time set earlier in this callback with "无"
                // (none). It must stay after that earlier line for the override to win.
                findViewById<TitleText>(R.id.item_shipping_time)
                    .setContent("无")
            }
        }.getInfo(itemId!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeStatusBarTextImgColor(false)
    }

    // 置顶
    @OnClick(id = "bn_top")
    fun onTop() {
        // Animates back to the top. Once scrollY falls back to 100 dp or less, the scroll listener
        // hides this button again.
        findViewById<ScrollView>(R.id.ly_scroll).smoothScrollTo(0, 0)
    }

    // 返回
    @OnClick(id = "bn_back")
    fun onBack() {
        // Closes this screen and returns to the one that launched it.
        finish()
    }

}
