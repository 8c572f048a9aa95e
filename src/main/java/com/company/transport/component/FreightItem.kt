/*
 * Inflates one freight card from a JSON record and fills its fields once, during construction. The
 * load and unload addresses come from two name arrays joined with spaces. The four money amounts
 * follow one rule: above 10000 they are shown in units of ten thousand with the 万元 suffix, and
 * otherwise in plain units with 元. A single DecimalFormat keeps at most two decimals, rounds
 * toward negative infinity and also formats the per-ton price. The margin and index arguments
 * choose between a stacked-list look and a separate card with 16 dp insets.
 */
package com.company.transport.component

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.company.core.component.TitleText
import com.company.core.util.DensityUtil
import com.company.core.util.formatToString
import com.company.core.util.getBigDecimal
import com.company.core.util.getDouble
import com.company.core.util.getString
import com.company.core.util.toFixString
import com.company.transport.R
import com.google.gson.JsonObject

import java.math.RoundingMode
import java.text.DecimalFormat

class FreightItem(
    context: Context,
    var data: JsonObject,
    var index: Int = 0,
    var margin: Boolean = false
) :
    FrameLayout(context) {
    init {
        // The layout must be added before init runs, because every findViewById below searches
        // this view's children.
        LayoutInflater.from(context).inflate(R.layout.item_freight, null).also {
            addView(it)
        }
        init()
    }

    // 初始化界面
    private fun init() {
        // Example: 12345.678 over 10000 is 1.2345678, which formats as 1.23. -1.234 floors to
        // -1.24, and 5.0 prints as 5 with no decimals.
        val df = DecimalFormat("0.##")
        //格式化小数
        df.roundingMode = RoundingMode.FLOOR
        //装货地
        val loadFullAddressTv = findViewById<TextView>(R.id.tx_loadFullAddress)
        loadFullAddressTv.text =
            data.getAsJsonArray("loadAddressName").formatToString(" ")
        //卸货地
        val unloadFullAddressTv = findViewById<TextView>(R.id.tx_unloadFullAddress)
        unloadFullAddressTv.text =
            data.getAsJsonArray("unloadAddressName").formatToString(" ")
        val expectCost = data.getDouble("expectCost")
        // The test is strictly greater than, so exactly 10000 stays on the plain 元 branch. The
        // same holds for the three amounts below.
        if (expectCost > 10000) {
            val expectCostTitleText =
                findViewById<TitleText>(R.id.item_expectCost)
            expectCostTitleText.setContent(df.format(expectCost / 10000) + "万元")
        } else {
            val expectCostTitleText =
                findViewById<TitleText>(R.id.item_expectCost)
            expectCostTitleText.setContent(df.format(expectCost).toFixString() + "元")
        }
        val expectProfit = data.getDouble("expectProfit")
        if (expectProfit > 10000) {
            val expectProfitTitleText =
                findViewById<TitleText>(R.id.item_expectProfit)
            expectProfitTitleText.setContent(df.format(expectProfit / 10000) + "万元")
        } else {
            val expectProfitTitleText =
                findViewById<TitleText>(R.id.item_expectProfit)
            expectProfitTitleText.setContent(df.format(expectProfit).toFixString() + "元")
        }
        // bespokeCash and breakCash are read from this nested object, not from data itself.
        val breakInfoObject = data.getAsJsonObject("breakInfo");
        //预约现金额
        val bespokeCash = breakInfoObject.getDouble("bespokeCash")
        if (bespokeCash > 10000) {
            val bespokeCashTitleText =
                findViewById<TitleText>(R.id.item_bespokeCash)
            bespokeCashTitleText.setContent(df.format(bespokeCash / 10000) + "万元")
        } else {
            val bespokeCashTitleText =
                findViewById<TitleText>(R.id.item_bespokeCash)
            bespokeCashTitleText.setContent(df.format(bespokeCash).toFixString() + "元")
        }
        //中断现金额
        val breakCash = breakInfoObject.getDouble("breakCash")
        if (breakCash > 10000) {
            val breakCashTitleText = findViewById<TitleText>(R.id.item_breakCash)
            breakCashTitleText.setContent(df.format(breakCash / 10000) + "万元")
        } else {
            val breakCashTitleText = findViewById<TitleText>(R.id.item_breakCash)
            breakCashTitleText.setContent(df.format(breakCash).toFixString() + "元")
        }
        //车线单价
        val linePriceTv = findViewById<TextView>(R.id.tx_linePrice)
        // yuanChe is shown as the raw string, while yuanDun goes through the same two-decimal
        // floor format.
        linePriceTv.text = data.getString("yuanChe")

        //吨线单价
        val preLinePriceTv = findViewById<TextView>(R.id.tx_preLinePrice)
        preLinePriceTv.text =
            df.format(data.getBigDecimal("yuanDun"))
        //设置布局预设
        if (margin) {
            val lp =
                findViewById<LinearLayout>(R.id.layout).layoutParams as LayoutParams
            lp.topMargin = 0
            //分隔线可见
            if (index > 0) {
                findViewById<View>(R.id.split).visibility = VISIBLE
            }
        } else {
            val dp16 = DensityUtil.dp2px(16f)
            val lp =
                findViewById<LinearLayout>(R.id.layout).layoutParams as LayoutParams
            lp.topMargin = dp16
            lp.leftMargin = dp16
            lp.rightMargin = dp16
            findViewById<View>(R.id.split).visibility = GONE
        }
    }


}
