/*
 * Binds each Product to an item_mine_souce row made mostly of TitleText fields: load and unload
 * places, mileage, total quantity, count, expected cost, line price and yuanDun. The bn_more
 * button passes the product's serialNumber and psn to the optional callback that onClick sets.
 */
package com.company.transport.adapter

import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Product
import java.math.RoundingMode
import java.text.DecimalFormat

class MineSourceAdapter(context: Context) :
    BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_mine_souce) {

    /**
     * Stays null until onClick is called; until then the button does nothing.
     */
    var callback: ((String, String) -> Unit)? = null


    override fun convert(holder: BaseViewHolder, item: Product) {

        // The pattern keeps at most two decimals and FLOOR cuts the rest rather than rounding,
        // e.g. 3.999 becomes "3.99". A new formatter is built on every bind.
        val format = DecimalFormat("0.##")
        format.roundingMode = RoundingMode.FLOOR

        val titleText = holder.getView<TitleText>(R.id.tx_loadAddress)
        // The address list needs at least two entries: the first is the title, the second plus an
        // optional third form the content. With only two entries the content ends in a space.
        titleText.setTitle(item.loadAddressName[0])
        titleText.setContent("${item.loadAddressName[1]} ${if (item.loadAddressName.size > 2) item.loadAddressName[2] else ""}")
        holder.setText(R.id.tx_mileage,item.mileage.toString() +"km")
        val unloadAddress = holder.getView<TitleText>(R.id.tx_unloadAddress)
        unloadAddress.setTitle(item.unloadAddressName[0])
        unloadAddress.setContent("${item.unloadAddressName[1]} ${if (item.unloadAddressName.size > 2) item.unloadAddressName[2] else ""}")
        holder.getView<TitleText>(R.id.tx_totalProductNum).setContent(item.totalProductNum.toFixString() + "吨")
        holder.getView<TitleText>(R.id.tx_totalTrainNum).setContent(item.totalTrainNum.toString() + "次")
        val expectCost = holder.getView<TitleText>(R.id.tx_expectCost)
        val tempCost = format.format(item.expectCost).toFixString().plus("元")
        // Costs above 10000 are divided by 10000 and shown in units of ten thousand, e.g. 12345
        // becomes 1.2345, which floors to "1.23万元". Exactly 10000 and below use tempCost.
        expectCost.setContent(if (item.expectCost.toDouble() > 10000) format.format(item.expectCost.toDouble() / 10000) + "万元" else tempCost)
        holder.getView<TextView>(R.id.tx_price).text = item.linePrice.toFixString().toString()
        holder.getView<TextView>(R.id.tx_yuanDun).text =item.yuanDun.toString()

        val more = holder.getView<Button>(R.id.bn_more)
        more.onClick {
            // Passes the two identifiers in this order: serialNumber first, then psn.
            callback?.invoke(item.serialNumber, item.psn)
        }

    }

    fun onClick(callback: (String, String) -> Unit) {
        this.callback = callback
    }

}
