/*
 * Binds each freight-source card: the order deadline countdown, group-joining details, load and
 * unload places, quantities, cost, prices, issuer avatar and star rating. An issueWay value of 2
 * shows the join-count badge and switches the quantity fields to remaining figures. The card body
 * and the more button both call more(), which opens SourceMoreActivity only once checkLogin lets
 * it through.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import cn.iwgang.countdownview.CountdownView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.Star
import com.company.core.component.TitleText
import com.company.core.component.onClick
import com.company.core.util.format2
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.setDateBack
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Product
import com.company.transport.home.checkLogin
import com.company.transport.product.SourceMoreActivity

import java.math.RoundingMode
import java.text.DecimalFormat

class ProductAdapter(context: Context) : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_product) {
    override fun convert(holder: BaseViewHolder, item: Product) {
        // Formats to at most two decimals and truncates rather than rounds: 12.349 becomes "12.34"
        // and 5.0 becomes "5".
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR

        // A positive dateBack drives the countdown view; otherwise the countdown is removed and
        // the deadline-passed text is shown.
        if (item.dateBack > 0) {
            setDateBack(item.dateBack, holder.getView<CountdownView>(R.id.item_countdownView))
            holder.setVisible(R.id.item_countdownView, true)
        } else {
            holder.setText(R.id.tv_end, "接单已截止")
            holder.setGone(R.id.item_countdownView, true)
        }

        //是否拼团
        if (item.issueWay == 2) {
            holder.setVisible(R.id.item_code, true)
            // offeredNum sits between the red font tags, so only the head count appears in red.
            holder.setText(R.id.item_code,Html.fromHtml("已有" + "<font color='#FB3232'>"+item.offeredNum+"人</font>" + "参团"))
        } else {
            holder.setGone(R.id.item_code, true)
        }

        val source = holder.getView<TitleText>(R.id.item_source)
        // Indexes 0 and 1 are read unconditionally, so each address list must hold at least two
        // entries; a third entry, when present, becomes the title.
        if (item.loadAddressName.size >= 3)source.setTitle(item.loadAddressName[2])
        source.setContent(item.loadAddressName[0] + " " + item.loadAddressName[1])
        holder.setText(R.id.item_mileage, item.mileage.toString() + "km")
        val target = holder.getView<TitleText>(R.id.item_target)
        if (item.unloadAddressName.size >= 3)target.setTitle(item.unloadAddressName[2])
        target.setContent(item.unloadAddressName[0] + " " + item.unloadAddressName[1])

        holder.getView<TitleText>(R.id.item_transportType).setContent(if (item.transportType == 1) "往复" else "单程")
        val productNum = holder.getView<TitleText>(R.id.item_productNum)
        val trainNum = holder.getView<TitleText>(R.id.item_trainNum)

        //是否拼团
        if (item.issueWay == 2) {
            // In group mode the remaining trips and tonnage are shown; otherwise the invited trip
            // count and the total product amount.
            trainNum.setTitle("剩余车次")
            trainNum.setContent(item.remainTrainNum.toString() + "车")
            productNum.setTitle("剩余运量")
            productNum.setContent(df.format(item.remainProductNum).toFixString() + "吨")
        } else {
            trainNum.setTitle("邀约车次")
            trainNum.setContent(item.totalTrainNum.toString() + "车")
            productNum.setTitle("货品数量")
            productNum.setContent(df.format(item.totalProductNum).toFixString() + "吨")
        }

        val cost = holder.getView<TitleText>(R.id.item_cost)
        var result = df.format(item.expectCost).toFixString() + "元"
        // Above 10000 the cost switches to units of ten thousand: 25000 is divided to 2.5,
        // formatted as "2.5", passed through format2 and given the suffix "万元". A cost of exactly
        // 10000 stays in yuan.
        if(item.expectCost.toDouble() > 10000){
            result = format2((df.format(item.expectCost.toDouble() / 10000)).toString()).toString() + "万元"
        }
        cost.setContent(result)
        holder.setContent(R.id.item_between, item.startTime + "~" + item.endTime)

        holder.getView<TitleText>(R.id.item_category).setContent(item.productNameName)

        holder.getView<TextView>(R.id.fuel_cost).text = item.linePrice.toString()
        holder.getView<TextView>(R.id.yuandun).text = item.yuanDun.toString()

        val headImage = holder.getView<ImageView>(R.id.item_headImage)
        // The URL is kept as a view tag, so rebinding the same avatar skips a new Glide load; a
        // changed URL loads again, cropped to a circle.
        if (headImage.getTag(R.id.item_headImage) != item.issueHeadPortrait) {//加载图片
            Glide.with(context).load(item.issueHeadPortrait).apply(RequestOptions.bitmapTransform(CircleCrop())).into(headImage)
            headImage.setTag(R.id.item_headImage, item.issueHeadPortrait)
        }

        //价格单位
        if(item.unit==4){
            // Unit 4 prices per vehicle; every other unit prices per ton.
            holder.setText(R.id.fuel_cost_tips, "元/车")
            holder.setText(R.id.yuandun_tips, "元/车公里")
        }else{
            holder.setText(R.id.fuel_cost_tips, "元/吨")
            holder.setText(R.id.yuandun_tips, "元/吨公里")
        }
        //发单人
        holder.setText(R.id.item_name, item.issueName)
        //评分星级
        val star = holder.getView<Star>(R.id.item_grade)
        // The star value is rounded to a whole number through "%.0f" (so 3.6 becomes 4) before
        // being passed to the rating view.
        star.setScore(String.format("%.0f", item.issueStar.toFloat()).toInt())

        //查看按钮
        onClick(holder.getView<Button>(R.id.bn_more)) {
            more(item)
        }

        //卡片内容点击
        onClick(holder, R.id.layout) {
            more(item)
        }

    }

    /**
     * 查看详情，需先登录
     */
    private fun more(item: Product) {
        // The intent is built and started only inside the checkLogin callback. It carries "from"
        // set to "source" plus the item's serialNumber and psn.
        checkLogin(context) {
            val intent = Intent(context, SourceMoreActivity::class.java)
            intent.putExtra("from", "source")
            intent.putExtra("serialNumber",item.serialNumber)
            intent.putExtra("psn",item.psn)
            context.startActivity(intent)
        }
    }
}
