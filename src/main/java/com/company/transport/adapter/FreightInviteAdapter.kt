/*
 * Binds each SourceInvite to one item_source_invite row. The row shows a countdown or a closed
 * notice, the addresses, money fields with unit suffixes, and optional cost and deduction fields
 * that are hidden when absent or zero. It also shows the remark, the transport date range, the
 * avatar, the team rating and the unit price. A tap first hands the item to itemClick, which
 * onItemClick replaces, then flips the item's selected flag and restyles the row in place. The
 * selection therefore lives on the data object and survives rebinding.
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
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.core.util.setDateBack
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.SourceInvite
import com.company.transport.entity.toJsonString

class FreightInviteAdapter(context: Context) :
    BaseQuickAdapter<SourceInvite, BaseViewHolder>(R.layout.item_source_invite) {

    /**
     * Defaults to a no-op, so tapping a row before onItemClick is called only toggles its
     * selection.
     */
    var itemClick: ((SourceInvite) -> Unit) = {}



    override fun convert(holder: BaseViewHolder, item: SourceInvite) {

        // Logs the whole item as JSON on every bind, so each time a row is rebound while scrolling
        // it is written again.
        log(item.toJsonString())
        //设置时间
        if (item.timeDown <= 0){
            // A remaining time of zero or less counts as closed: the closed notice is written and
            // the timer view is removed from the layout.
            holder.setText(R.id.tx_end,"接单已截止")
            holder.setGone(R.id.timer,true)
        }else{
            // A positive timeDown goes to setDateBack together with the timer view, which is then
            // made visible.
            setDateBack(item.timeDown, holder.getView(R.id.timer))
            holder.setVisible(R.id.timer,true)
        }

        holder.setText(R.id.tx_loadAddress, item.loadFullAddress)
        holder.setText(R.id.tx_unloadAddress, item.unloadFullAddress)
        setContent(holder, R.id.tx_bespokeCash, item.bespokeCash.toFixString() + "元")
        setContent(holder, R.id.tx_breakCash, item.breakCash.toFixString() + "元")
        setContent(holder, R.id.tx_carNumber, item.carNumber)
        setContent(holder, R.id.tx_expectCost, item.expectCost.toFixString() + "元")



        // Each optional field from here on is hidden when it is null or when its toInt() gives 0,
        // so null and zero both leave no visible row; otherwise it is shown with its unit suffix.
        if (item.loadCost == null || item.loadCost?.toInt() == 0) {
            holder.setGone(R.id.tx_loadCost, true)
        } else {
            setContent(holder, R.id.tx_loadCost, item.loadCost.toFixString() + "元")
        }
        if (item.unloadCost == null || item.unloadCost?.toInt() == 0) {
            holder.setGone(R.id.tx_unloadCost, true)
        } else {
            setContent(holder, R.id.tx_unloadCost, item.unloadCost.toFixString() + "元")
        }

        // The per-order and per-ton deduction rates append their unit to the value's own
        // toString() rather than toFixString(), so their number text can differ in form from the
        // cost fields above.
        if (item.fixedDeduction == null || item.fixedDeduction?.toInt() == 0) {
            holder.setGone(R.id.item_fixedDeduction, true)
        } else {
            setContent(
                holder, R.id.item_fixedDeduction,
                item.fixedDeduction?.toString()?.plus("元/单")
            )
        }
        if (item.increaseTonsDeduction == null || item.increaseTonsDeduction?.toInt() == 0) {
            holder.setGone(R.id.item_increaseTonsDeduction, true)
        } else {
            setContent(
                holder, R.id.item_increaseTonsDeduction,
                item.increaseTonsDeduction?.toString()?.plus("元/吨")
            )
        }
        // The ton thresholds use toFixString() and a ton suffix, like the cost fields.
        if (item.increaseTonsNoDeductionTon == null || item.increaseTonsNoDeductionTon?.toInt() == 0) {
            holder.setGone(R.id.item_increaseTonsNoDeductionTon, true)
        } else {
            setContent(
                holder, R.id.item_increaseTonsNoDeductionTon,
                item.increaseTonsNoDeductionTon.toFixString() + "吨"
            )
        }
        if (item.loseTonsDeduction == null || item.loseTonsDeduction?.toInt() == 0) {
            holder.setGone(R.id.item_loseTonsDeduction, true)
        } else {
            setContent(
                holder, R.id.item_loseTonsDeduction,
                item.loseTonsDeduction?.toString()?.plus("元/吨")
            )
        }
        if (item.loseTonsNoDeductionTon == null || item.loseTonsNoDeductionTon?.toInt() == 0) {
            holder.setGone(R.id.item_loseTonsNoDeductionTon, true)
        } else {
            setContent(
                holder, R.id.item_loseTonsNoDeductionTon,
                item.loseTonsNoDeductionTon.toFixString() + "吨"
            )
        }




        setContent(holder, R.id.tx_productName, item.productTypeName)
        // Only a null remark hides the view; an empty string still goes through setContent.
        if (item.remark != null) {
            setContent(holder, R.id.tx_remark, item.remark)
        } else {
            holder.setGone(R.id.tx_remark, true)
        }

        // When either time is null the view is left untouched; otherwise only the first ten
        // characters of each are kept, so both strings must be at least that long or substring
        // throws.
        if (item.transportStartTime != null && item.transportEndTime != null) {
            val startTime = item.transportStartTime?.substring(0, 10)
            val endTime = item.transportEndTime?.substring(0, 10)
            setContent(holder, R.id.tx_transportStartTime, "$startTime~$endTime")
        }

        holder.setText(R.id.tx_price, item.linePrice.toString())
        val iv_header: ImageView = holder.getView(R.id.im_header)
        // The avatar is loaded only for a non-empty URL, and that URL is also stored as the view's
        // tag.
        if (!item.userHeadPortrait.isNullOrEmpty() && iv_header != null) {
            Glide.with(context).load(item.userHeadPortrait).into(iv_header)
            iv_header.tag = item.userHeadPortrait
        }

        holder.setText(R.id.tx_companyName, item.teamName)

        val star: Star = holder.getView(R.id.star)
        star.setScore(item.star)

        holder.setText(R.id.tx_unitName, "元/" + item.unitName)
        val layout: View = holder.getView(R.id.layout)
        // Background and check mark are reset from selected on every bind, so a recycled row shows
        // this item's state, not the previous one's.
        layout.setBackgroundResource(if (item.selected) R.drawable.bk_orange_corner_solid else R.drawable.bk_white_corner4)
        holder.setVisible(R.id.selected, item.selected)
        // The callback runs before the flag flips, so it sees the selection state from before this
        // tap; the views are then restyled directly, without notifying the adapter.
        layout.onClick {
            itemClick(item)
            item.selected = !item.selected

            if (item.selected) {
                layout.setBackgroundResource(R.drawable.bk_orange_corner_solid)
                holder.setVisible(R.id.selected, true)
            } else {
                layout.setBackgroundResource(R.drawable.bk_white_corner4)
                holder.setVisible(R.id.selected, false)
            }
        }

    }

    /**
     * Keeps only the latest handler; an earlier one is replaced.
     */
    fun onItemClick(callback: (SourceInvite) -> Unit) {
        itemClick = callback
    }

}
