/*
 * Binds each TransportInvite to one item_transport_invite row. The row shows the route, train
 * count, cash amounts, time span, line price and expected cost with their trend markers, label
 * tags, team avatar and star score. Selection lives in the item's selected field. convert paints
 * the row from that field, and a click on the row layout flips it and repaints.
 */
package com.company.transport.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.Star
import com.company.core.component.onClick
import com.company.core.util.getStringAppend
import com.company.core.util.setContent
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.TransportInvite
import java.math.RoundingMode
import java.text.DecimalFormat

class TransportInviteAdapter(context: Context) : BaseQuickAdapter<TransportInvite, BaseViewHolder>(R.layout.item_transport_invite, null) {

    override fun convert(holder: BaseViewHolder, item: TransportInvite) {
        // FLOOR rounding cuts the value to at most two decimals and drops trailing zeros, so
        // 1234.567 gives "1234.56" and 5.0 gives "5"; only expectCost uses it.
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR
        holder.setText(R.id.tx_start_city, item.loadAddressName.getStringAppend(","))
        holder.setText(R.id.tx_end_city, item.unloadAddressName.getStringAppend(","))
        holder.setContent(R.id.tx_car_number, item.trainNumber)
        holder.setContent(R.id.tx_bespoke_cash, "${item.bespokeCash.toFixString()}元")
        holder.setContent(R.id.tx_break_cash, "${item.breakCash.toFixString()}元")
        if (item.transportStartTime.isNotEmpty() && item.transportEndTime.isNotEmpty()) {
            // Both times must be non-empty, and then the first ten characters of each are kept; a
            // non-empty time shorter than ten characters makes substring throw.
            val startTime = item.transportStartTime.substring(0, 10)
            val endTime = item.transportEndTime.substring(0, 10)
            holder.setContent(R.id.tt_completion_time, "${startTime}~${endTime}")
        }
        //线路价格
        holder.setText(R.id.tx_linePrice, item.linePrice.toString())
        // linePriceType picks the trend display: 1 paints the total red with the rise icon, -1
        // paints it green with the decline icon, and 0 hides both views below; any other value
        // shows them without setting color or icon here.
        if (item.linePriceType == 1) {
            holder.setTextColor(R.id.tx_totalLinePrice, context.getColor(R.color.red_2))
            holder.setImageResource(R.id.im_totalLinePrice, R.drawable.rise)
        }
        if (item.linePriceType == -1) {
            holder.setTextColor(R.id.tx_totalLinePrice, context.getColor(R.color.green))
            holder.setImageResource(R.id.im_totalLinePrice, R.drawable.decline)
        }
        if (item.linePriceType == 0) {
            holder.setGone(R.id.im_totalLinePrice, true)
            holder.setGone(R.id.tx_totalLinePrice, true)
        } else {
            holder.setGone(R.id.im_totalLinePrice, false)
            holder.setGone(R.id.tx_totalLinePrice, false)
            holder.setText(R.id.tx_totalLinePrice, "${item.totalLinePrice}元/${item.unitName}")
        }

        //预估运费
        holder.setText(R.id.tx_expectCost, df.format(item.expectCost).toString())
        // Same trend rules as line price, applied to expected cost and its total.
        if (item.expectCostType == 1) {
            holder.setTextColor(R.id.tx_totalExpectCost, context.getColor(R.color.red_2))
            holder.setImageResource(R.id.im_totalExpectCost, R.drawable.rise)
        }
        if (item.expectCostType == -1) {
            holder.setTextColor(R.id.tx_totalExpectCost, context.getColor(R.color.green))
            holder.setImageResource(R.id.im_totalExpectCost, R.drawable.decline)
        }
        if (item.expectCostType == 0) {
            holder.setGone(R.id.im_totalExpectCost, true)
            holder.setGone(R.id.tx_totalExpectCost, true)
        } else {
            holder.setGone(R.id.im_totalExpectCost, false)
            holder.setGone(R.id.tx_totalExpectCost, false)
            holder.setText(R.id.tx_totalExpectCost, "${item.totalExpectCost}元")
        }

        // All three tags are hidden first so a recycled row drops tags from an earlier item, and a
        // null label leaves them all hidden.
        holder.setGone(R.id.tag_0, true)
        holder.setGone(R.id.tag_1, true)
        holder.setGone(R.id.tag_2, true)
        // label is comma-separated; each exact match shows one tag, and repeated or unknown
        // entries change nothing.
        item.label?.split(",")?.forEach {
            when (it) {
                "线路最优" -> {
                    holder.setVisible(R.id.tag_0, true)
                }
                "时间最适" -> {
                    holder.setVisible(R.id.tag_1, true)
                }
                "价格最低" -> {
                    holder.setVisible(R.id.tag_2, true)
                }
            }
        }
        //头像
        val im: ImageView = holder.getView(R.id.im_avatar)
        // A null or empty portrait skips loading, so the ImageView keeps whatever it already
        // shows.
        if (!item.userHeadPortrait.isNullOrEmpty()) {
            Glide.with(context).load(item.userHeadPortrait).into(im)
        }
        holder.setText(R.id.tx_name, item.teamName)
        val start: Star = holder.getView(R.id.star)
        // Rounds the star value to a whole number by formatting with no decimals and parsing back,
        // e.g. 3.6 becomes 4.
        start.setScore(String.format("%.0f", item.star.toFloat()).toInt())
        holder.setText(R.id.tx_unitName1, "元/${item.unitName}")

        val layout = holder.getView<View>(com.luck.picture.lib.R.id.layout)
        layout.setBackgroundResource(if (item.selected) R.drawable.bk_blue_corner_solid else R.drawable.bk_white_corner4)
        holder.setBackgroundResource(R.id.selected, if (item.selected) R.drawable.br_select else R.drawable.br_unselect)
        // The click flips selected on the item itself and repaints only this row without notifying
        // the adapter; the bind above reads the new value next time.
        layout.onClick {
            item.selected = !item.selected
            if (item.selected) {
                layout.setBackgroundResource(R.drawable.bk_blue_corner_solid)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_select)
            } else {
                layout.setBackgroundResource(R.drawable.bk_white_corner4)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
            }
        }
    }
}
