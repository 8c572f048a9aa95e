/*
 * Binds each purchased-package row with the package name, status label, stock count and validity
 * period, and colors the status text by its exact label. BaseQuickAdapter calls convert for each
 * bound position, so every field, including the color, is rewritten on each bind.
 */
package com.company.transport.adapter

import android.content.Context
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.transport.R
import com.company.transport.bean.PurchaseItemsModel

class PackageCenterAdapter(context: Context) : BaseQuickAdapter<PurchaseItemsModel, BaseViewHolder>(R.layout.item_package_center) {
    override fun convert(holder: BaseViewHolder, item: PurchaseItemsModel) {
        holder.setText(R.id.tv_package_name, item?.packageName ?: "")
        holder.setText(R.id.tv_package_type, item?.typeName ?: "")
        // Only these exact label strings get a specific color; any other label, or a null one,
        // falls through to gray.
        when (item?.typeName) {
            "已过期" -> holder.getView<TextView>(R.id.tv_package_type).setTextColor(context.getColor(R.color.red_3))
            "未激活" -> holder.getView<TextView>(R.id.tv_package_type).setTextColor(context.getColor(R.color.yellow))
            "使用中" -> holder.getView<TextView>(R.id.tv_package_type).setTextColor(context.getColor(R.color.green))
            else -> holder.getView<TextView>(R.id.tv_package_type).setTextColor(context.getColor(R.color.gray_10))
        }
        // For example, surplusStock 3 and maxsStock 10 give "3/10单"; a null side prints as empty.
        holder.setText(R.id.tv_package_count, "${item?.surplusStock ?: ""}/${item?.maxsStock ?: ""}单")
        // A date range is shown only when both ends are non-empty; otherwise the duration built
        // from timeNum and timeUnit is used instead.
        if (!item?.startTime.isNullOrEmpty() && !item?.endTime.isNullOrEmpty()) {
            holder.setText(R.id.tv_validity_period, "${item?.startTime ?: ""}~${item?.endTime ?: ""}")
        } else {
            holder.setText(R.id.tv_validity_period, "${item?.timeNum ?: ""}${item?.timeUnit ?: ""}")
        }
    }
}
