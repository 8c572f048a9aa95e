/*
 * Binds each Transport into an item_transport row: countdown or closed state, load and unload
 * places, category, vehicle type and count, expected cost, agent type, transport dates, and a
 * circular issuer avatar with a rounded star score. The More button and the card layout both pass
 * the same launch of TransportMoreActivity, carrying serialNumber, tlId and a freight origin, to
 * checkLogin.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.setDateBack
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Transport
import com.company.transport.freight.TransportMoreActivity
import com.company.transport.home.checkLogin

class TransportAdapter(context: Context?) : BaseQuickAdapter<Transport, BaseViewHolder>(R.layout.item_transport) {

    override fun convert(holder: BaseViewHolder, item: Transport) {
        // A dateBack of zero or less shows the closed text and hides the countdown; otherwise
        // setDateBack drives tv_countdown.
        if (item.dateBack <= 0L) {
            holder.setText(R.id.tv_state, "接单已截止")
            holder.setGone(R.id.tv_countdown, true)
        } else {
            setDateBack(item.dateBack, holder.getView(R.id.tv_countdown))
            holder.setVisible(R.id.tv_countdown, true)
        }
        holder.getView<TitleText>(R.id.item_load).apply {
            // Both address lists need at least three entries: the third is the title and the first
            // two are the subtitle.
            setTitle(item.loadAddressName[2])
            setContent("${item.loadAddressName[0]} ${item.loadAddressName[1]}")
        }
        holder.setText(R.id.item_mileage, "${item.mileage}km")
        holder.getView<TitleText>(R.id.item_unload).apply {
            setTitle(item.unloadAddressName[2])
            setContent("${item.unloadAddressName[0]} ${item.unloadAddressName[1]}")
        }

        setContent(holder, R.id.item_transportation_category, item.transportationCategory)
        setContent(holder, R.id.item_which, item.transportationType)
        setContent(holder, R.id.item_number, "${item.number}车")

        holder.getView<TitleText>(R.id.item_price).apply {
            val text = "${toFixString(item.expectCost)}元"
            // Above 10000 the cost is shown in ten-thousands, so 35000 becomes 3.5 passed through
            // toFixString. No format2 step is applied here, unlike the product list.
            val value = if (item.expectCost.toDouble() > 10000) "${toFixString(item.expectCost.toDouble() / 10000)}万元" else text
            setContent(value)
        }
        // Only agentType 1 picks the first label; every other value, including 0, falls to the
        // second.
        setContent(holder, R.id.item_type4, if (item.agentType == 1) "个人" else "车队")

        // Both times need ten characters for substring(0, 10); if either is shorter, the range is
        // cleared.
        if (item.transportStartTime.length >= 10 && item.transportEndTime.length >= 10) {
            val startTime = item.transportStartTime.substring(0, 10)
            val endTime = item.transportEndTime.substring(0, 10)
            setContent(holder, R.id.item_between, "$startTime~$endTime")
        } else {
            setContent(holder, R.id.item_between, "")
        }
        holder.getView<TextView>(R.id.item_yuanche).setText("${item.yuanChe}")

        holder.getView<ImageView>(R.id.image).apply {
            // The tag holds the last loaded URL so a recycled row showing the same avatar skips
            // Glide. The qualified context avoids the ImageView's own context inside apply, and
            // CircleCrop makes the image round.
            if (getTag(R.id.image) != item.issueHeadPortrait) {
                Glide.with(this@TransportAdapter.context).load(item.issueHeadPortrait).apply(RequestOptions.bitmapTransform(CircleCrop())).into(this)
                setTag(R.id.image, item.issueHeadPortrait)
            }
        }

        holder.setText(R.id.user_name, item.issueName)
        // Zero-decimal formatting rounds the star value, so 4.5 gives 5, before it is parsed to an
        // int.
        holder.getView<Star>(R.id.rating_bar).setScore(String.format("%.0f", item.issueStar.toFloat()).toInt())

        holder.getView<Button>(R.id.bn_more).onClick {
            // checkLogin receives the launch as a block, so whether and when the activity opens is
            // decided by that function.
            checkLogin(context) {
                val intent = Intent(context, TransportMoreActivity::class.java)
                intent.putExtra("serialNumber", item.serialNumber)
                intent.putExtra("tlId", item.tlId)
                intent.putExtra("from", "freight")
                context.startActivity(intent)
            }
        }
        holder.onClick(R.id.layout) {
            checkLogin(context) {
                val intent = Intent(context, TransportMoreActivity::class.java)
                intent.putExtra("serialNumber", item.serialNumber)
                intent.putExtra("tlId", item.tlId)
                intent.putExtra("from", "freight")
                context.startActivity(intent)
            }
        }
    }

}
