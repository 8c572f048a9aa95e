/*
 * Binds each followed Product into an item_product_follow row showing a countdown or closed state,
 * load and unload places, trip figures, a price, the issuer's avatar and star score, and the
 * participant count. The More button and the card body both open SourceMoreActivity with the
 * item's serialNumber and psn. Each row is wider than the screen, so the card can shift right to
 * reveal a check control when showSelect is set. Tapping the check flips item.selected and calls
 * the callback registered through setOnSelected.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.format2
import com.company.core.util.setContent
import com.company.core.util.setDateBack
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Product
import com.company.transport.product.SourceMoreActivity

class ProductFollowAdapter(context: Context?) : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_product_follow) {
    /**
     * Set only through setOnSelected; because it is lateinit, tapping a check before that call
     * throws.
     */
    lateinit var callback: () -> Unit
    override fun convert(holder: BaseViewHolder, item: Product) {
        // A dateBack of zero or less shows the closed text and removes the countdown from the
        // layout; a positive value goes to setDateBack, which drives the countdown view.
        if (item.dateBack <= 0L) {
            holder.setText(R.id.tv_state, "接单已截止")
            holder.setGone(R.id.countdown, true)
        } else {
            setDateBack(item.dateBack, holder.getView(R.id.countdown))
            holder.setVisible(R.id.countdown, true)
        }

        holder.getView<TitleText>(R.id.item_load).apply {
            // loadAddressName needs at least three entries: the third is the title and the first
            // two, joined by a space, are the subtitle.
            setTitle(item.loadAddressName[2])
            setContent("${item.loadAddressName[0]} ${item.loadAddressName[1]}")
        }
        holder.setText(R.id.item_mileage, "${item.mileage}km")
        holder.getView<TitleText>(R.id.item_unload).apply {
            setTitle(item.unloadAddressName[2])
            setContent("${item.unloadAddressName[0]} ${item.unloadAddressName[1]}")
        }

        holder.getView<TitleText>(R.id.item_transport_type).setContent(if (item.transportType == 1) "往复" else "单程")
        holder.getView<TitleText>(R.id.item_zongshu).setContent(toFixString(item.totalProductNum) + "吨")
        holder.getView<TitleText>(R.id.item_checi).setContent("${item.totalTrainNum}次")

        holder.getView<TitleText>(R.id.item_price).apply {
            val text = format2(toFixString(item.expectCost)) + "元"
            // Costs strictly above 10000 are divided by 10000 and given the ten-thousand unit, so
            // 25000 becomes 2.5 before formatting. Exactly 10000 stays in plain yuan.
            val value = if (item.expectCost.toDouble() > 10000)
                format2(toFixString(item.expectCost.toDouble() / 10000)) + "万元" else text
            setContent(value)
        }

        holder.getView<TitleText>(R.id.item_type).setContent(item.productTypeName)
        setContent(holder, R.id.item_between, "${item.startTime.substring(0, 10)}~${item.endTime.substring(0, 10)}")
        holder.getView<TextView>(R.id.tv_line_price).setText("${item.linePrice}")
        holder.getView<TextView>(R.id.item_yuan_dun).setText("${item.yuanDun}")

        holder.getView<ImageView>(R.id.image).apply {
            // The last loaded URL is kept as a view tag so a recycled row already showing this
            // avatar skips a new Glide load. The qualified context is needed because a bare
            // context inside apply would be the ImageView's own.
            if (getTag(R.id.image) != item.issueHeadPortrait) {
                Glide.with(this@ProductFollowAdapter.context).load(item.issueHeadPortrait).into(this)
                setTag(R.id.image, item.issueHeadPortrait)
            }
        }

        holder.setText(R.id.user_name, item.issueName)
        // Formatting with zero decimals rounds the star value, so 3.6 becomes 4, before it is
        // parsed back to an int.
        holder.getView<Star>(R.id.rating_bar).setScore(String.format("%.0f", item.issueStar.toFloat()).toInt())

        holder.getView<Button>(R.id.bn_more).onClick {
            val intent = Intent(context, SourceMoreActivity::class.java)
            intent.putExtra("from", "source")
            intent.putExtra("serialNumber", item.serialNumber)
            intent.putExtra("psn", item.psn)
            context.startActivity(intent)
        }
        holder.getView<View>(R.id.scroll_layout).onClick {
            val intent = Intent(context, SourceMoreActivity::class.java)
            intent.putExtra("serialNumber", item.serialNumber)
            intent.putExtra("psn", item.psn)
            intent.putExtra("from", "source")
            context.startActivity(intent)
        }

        val checkOffset = DensityUtil.dp2px(56f) //选中时check控件的宽度
        val padding = DensityUtil.dp2px(16f) //左右边距
        val itemW = context.resources.displayMetrics.widthPixels
        // The row is the screen width plus the check width, and the card is the screen width minus
        // both side paddings. For example, if dp2px gives 168 and 48 on a 1080-pixel screen, the
        // row is 1248 and the card 984, with a left margin of 168 when the check shows and 48 when
        // it does not.
        holder.getView<View>(R.id.parent_layout).layoutParams.width = itemW + checkOffset
        val itemParams = holder.getView<View>(R.id.scroll_layout).layoutParams as FrameLayout.LayoutParams
        itemParams.width = itemW - padding * 2
        if (item.showSelect) {
            itemParams.leftMargin = checkOffset
            holder.setVisible(R.id.check, true)
        } else {
            itemParams.leftMargin = padding
            holder.setGone(R.id.check, true)
        }
        val check = holder.getView<Touchable>(R.id.check)
        check.onClick {
            // The tap changes only the item and this icon, without notifying the adapter, and then
            // lets the owner react through callback.
            item.selected = !item.selected
            check.setIcon(if (item.selected) R.drawable.ic_manage_select_blue else R.drawable.ic_manage_unselect)
            callback()
        }
        // Set on every bind so a recycled row shows this item's selection, not the previous
        // item's.
        check.setIcon(if (item.selected) R.drawable.ic_manage_select_blue else R.drawable.ic_manage_unselect)

        // offeredNum is wrapped in a red font tag so that only the count stands out.
        holder.setText(R.id.tv_say, Html.fromHtml("已有<font color='#FB3232'>" + item.offeredNum + "人</font>参团"))
    }

    fun setOnSelected(callback: () -> Unit) {
        this.callback = callback
    }
}
