/*
 * Binds Product rows for a selectable invite list: both full addresses, the remaining train count,
 * transfer and line prices per unit, the product type and an optional date range, with the image
 * hidden and the selection marker shown. Selection lives only on item.selected. Each bind paints
 * both backgrounds from it, and tapping the card flips it and repaints them in place without
 * notifying the adapter or any listener.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.log
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.setTitle
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.entity.Product
import com.company.transport.entity.toJsonString

class SourceInviteAdapter(context: Context) : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.item_product_simple) {

    override fun convert(holder: BaseViewHolder, item: Product) {
        // Every bind logs the whole item as JSON.
        log(item.toJsonString())

        holder.setText(R.id.item_load_full_address, item.loadFullAddress)
        holder.setText(R.id.item_unload_full_address, item.unloadFullAddress)

        holder.setTitle(R.id.item_train_num, "可拆转车次")
        setContent(holder, R.id.item_train_num, "${item.remainTrainNum}车")
        holder.setTitle(R.id.item_transfer_price, "转单价格")
        setContent(holder, R.id.item_transfer_price, "${toFixString(item.transferPrice)}元/${item.unitName}")
        holder.setTitle(R.id.item_line_price, "承接价格")
        setContent(holder, R.id.item_line_price, "${toFixString(item.linePrice)}元/${item.unitName}")

        holder.setVisible(R.id.item_type, true)
        setContent(holder, R.id.item_type, item.productTypeName)

        // Both times must have at least ten characters before substring(0, 10) can run; otherwise
        // the date range is cleared.
        if (item.transportStartTime.length >= 10 && item.transportEndTime.length >= 10) {
            val startTime = item.transportStartTime.substring(0, 10)
            val endTime = item.transportEndTime.substring(0, 10)
            setContent(holder, R.id.item_between, "$startTime~$endTime")
        } else {
            setContent(holder, R.id.item_between, "")
        }

        holder.setGone(R.id.iv_image, true)
        holder.setVisible(R.id.selected, true)
        // Painted from item.selected on each bind so recycled rows do not keep another item's
        // highlight.
        holder.setBackgroundResource(R.id.layout, if (item.selected) R.drawable.bk_orange_corner_solid else R.drawable.bk_gray_corner_solid)
        holder.setBackgroundResource(R.id.selected, if (item.selected) R.drawable.br_select_orange else R.drawable.br_unselect)

        // The handler captures this bind's item and holder. It sets the same two backgrounds as
        // the bind step, so the tap state and later rebinds agree.
        holder.onClick(R.id.layout) {
            item.selected = !item.selected
            if (item.selected) {
                holder.setBackgroundResource(R.id.layout, R.drawable.bk_orange_corner_solid)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_select_orange)
            } else {
                holder.setBackgroundResource(R.id.layout, R.drawable.bk_gray_corner_solid)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
            }
        }

    }

}
