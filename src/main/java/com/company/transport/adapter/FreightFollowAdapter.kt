/*
 * Binds each followed Transport into a row that can slide sideways: a countdown to the order
 * deadline, load and unload places, mileage, category, cargo, count, price, owner type, date
 * range, offer count, issuer avatar, name and star score. Tapping the card or its more button
 * opens TransportMoreActivity for that transport. Each bind also sizes the row from the screen
 * width, so a selection column can appear on the left when item.showSelect is set. Tapping that
 * column flips item.selected and then calls the callback given to setOnSelected, which has to be
 * set before any such tap.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import cn.iwgang.countdownview.CountdownView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.component.Touchable
import com.company.core.component.onClick
import com.company.core.util.DensityUtil
import com.company.core.util.format2
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.core.util.setDateBack
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Transport
import com.company.transport.entity.toJsonString
import com.company.transport.freight.TransportMoreActivity

//我的关注运输
class FreightFollowAdapter(context: Context) : BaseQuickAdapter<Transport, BaseViewHolder>(R.layout.item_freight_follow) {

    /**
     * lateinit with no default: a selection tap before setOnSelected throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: () -> Unit

    fun setOnSelected(callback: () -> Unit) {
        this.callback = callback
    }

    val handler = Handler()

    override fun convert(holder: BaseViewHolder, item: Transport) {

        // A zero or negative dateBack means the deadline has passed, so a fixed text replaces the
        // countdown, which is removed from the layout; otherwise setDateBack drives the
        // CountdownView, which is made visible again for recycled rows.
        if (item.dateBack <= 0) {
            holder.setText(R.id.item_countDown, "接单已截止")
            holder.setGone(R.id.v_countDown, true)
        } else {
            setDateBack(item.dateBack, holder.getView<CountdownView>(R.id.v_countDown))
            holder.setVisible(R.id.v_countDown, true)
        }

        val t1 = holder.getView<TitleText>(R.id.text_title1)
        // Both address lists need at least three entries: index 2 becomes the title and indexes 0
        // and 1 form the content line; a shorter list throws.
        t1.setTitle(item.loadAddressName[2])
        t1.setContent("${item.loadAddressName[0]} ${item.loadAddressName[1]}")
        holder.setText(R.id.text_title2, "${item.mileage}km")
        val t2 = holder.getView<TitleText>(R.id.text_title3)
        t2.setTitle(item.unloadAddressName[2])
        t2.setContent("${item.unloadAddressName[0]} ${item.unloadAddressName[1]}")

        setContent(holder, R.id.item_type, item.transportationCategory)
        setContent(holder, R.id.item_cargo, item.transportationType)
        setContent(holder, R.id.item_title, item.number)
        // Only costs strictly above 10,000 are divided by 10,000 and get the 万元 suffix, e.g. 25000
        // becomes 2.5 before formatting; exactly 10,000 stays in the 元 branch.
        if (item.expectCost.toDouble() > 10_000) {
            setContent(holder, R.id.item_price, "${toFixString(item.expectCost.toDouble() / 10_000).format2()}万元")
        } else {
            setContent(holder, R.id.item_price, "${toFixString(item.expectCost).format2()}元")
        }

        // agentType 1 gets the first label; every other value, including 0, gets the second.
        setContent(holder, R.id.item_owner, if (item.agentType == 1) "个人" else "车队")

        // Only the first 10 characters of each time are shown; if either is shorter, the range is
        // cleared.
        if (item.transportStartTime.length >= 10 && item.transportEndTime.length >= 10) {
            val start = item.transportStartTime.substring(0, 10)
            val end = item.transportEndTime.substring(0, 10)
            setContent(holder, R.id.item_between, "$start~$end")
        } else {
            setContent(holder, R.id.item_between, "")
        }

        log(item.toJsonString())
        holder.setText(R.id.tx_offerQuantity, item.yuanChe.toString())

        val img = holder.getView<ImageView>(R.id.img_head)
        val url = item.issueHeadPortrait
        // The tag records the URL last loaded into this ImageView, so Glide runs only when it
        // changes; an empty URL clears the picture of a recycled row.
        if (img.getTag(R.id.img_head) != url) {
            Glide.with(context).load(url).into(img)
            img.setTag(R.id.img_head, url)
        }
        holder.setText(R.id.tx_name, item.issueName)

        val star = holder.getView<Star>(R.id.item_star)
        // The score is rounded to a whole number through "%.0f" before Star receives it, e.g. 3.6
        // becomes "4" and then 4.
        star.setScore("%.0f".format(item.issueStar.toFloat()).toInt())

        // This builds the same intent as the card tap below; both pass serialNumber, tlId and the
        // fixed "freight" source.
        holder.getView<Button>(R.id.bn_more).onClick {
            val intent = Intent(context, TransportMoreActivity::class.java)
            intent.putExtra("serialNumber", item.serialNumber)
            intent.putExtra("tlId", item.tlId)
            intent.putExtra("from", "freight")
            context.startActivity(intent)
        }

        holder.getView<View>(R.id.scroll_layout).onClick {
            val intent = Intent(context, TransportMoreActivity::class.java)
            intent.putExtra("serialNumber", item.serialNumber)
            intent.putExtra("tlId", item.tlId)
            intent.putExtra("from", "freight")
            context.startActivity(intent)
        }


        //需要宽度： 先获取 手机宽度 + 读取菜单宽度
        //1. 先将 parent_layout的宽度设置到最大值，显示时，不能滚出去
        //2. scroll_layout的宽度，为手机宽度 - 左右边距
        //3. 显示选择框时，将scroll_layout的leftMargin 设为左边菜单的宽度

        val rightWidth = DensityUtil.dp2px(56f)
        val leftWidth = DensityUtil.dp2px(16f)
        val defaultWidth = context.resources.displayMetrics.widthPixels

        //记得 左右2方一体
        val parentLayout = holder.getView<View>(R.id.parent_layout)
        var parentLParams = parentLayout.layoutParams
        // The parent is wider than the screen by rightWidth so it can hold the selection column
        // beside the full card. For example, on a 1080 px screen with dp2px giving 168 and 48, the
        // parent is 1248 px and the card is 984 px.
        parentLParams.width = defaultWidth + rightWidth
        val scrollLayout = holder.getView<View>(R.id.scroll_layout)
        val scrollLParams = scrollLayout.layoutParams
        // The cast needs scroll_layout to sit directly in a FrameLayout; any other parent throws
        // ClassCastException here.
        val layoutParams2 = scrollLParams as FrameLayout.LayoutParams
        layoutParams2.width = defaultWidth - leftWidth * 2
        // When selecting, the left margin slides the card right by the column width (168 px in the
        // example above); otherwise it keeps the 48 px edge inset. This runs on every bind, so
        // recycled rows follow the current showSelect.
        if (item.showSelect) {
            layoutParams2.leftMargin = rightWidth
            holder.setVisible(R.id.item_select, true)
        } else {
            layoutParams2.leftMargin = leftWidth
            holder.setGone(R.id.item_select, true)
        }
        val itemSelect = holder.getView<Touchable>(R.id.item_select)
        itemSelect.onClick {
            // The flag lives on the Transport rather than the view, so it survives recycling. The
            // icon changes at once, and the callback then lets the owner react to the new
            // selection.
            item.selected = !item.selected
            log(item.selected)
            itemSelect.setIcon(if (item.selected) R.drawable.ic_manage_select_blue else R.drawable.ic_manage_unselect)
            callback()
        }
        // The icon is set from item.selected on every bind, because a recycled Touchable may still
        // show another item's state.
        itemSelect.setIcon(if (item.selected) R.drawable.ic_manage_select_blue else R.drawable.ic_manage_unselect)
    }
}
