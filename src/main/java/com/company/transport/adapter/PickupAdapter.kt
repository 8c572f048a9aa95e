/*
 * Binds each pickup row from a Pickup entity. Tapping the row's layout opens PickupMoreActivity
 * for that row, passing originSn under "serialNumber".
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.format2
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.transport.R
import com.company.transport.entity.Pickup
import com.company.transport.pickup.PickupMoreActivity

class PickupAdapter(context: Context):BaseQuickAdapter<Pickup, BaseViewHolder>(R.layout.item_pickup) {
    override fun convert(holder: BaseViewHolder, item: Pickup) {
        holder.setText(R.id.item_number, item.originSn)
        // A route such as "A-B" gives source A and target B. With no dash, the whole string
        // becomes the source and the target is empty. Any parts after the second are not shown.
        val address = item.transport_route.split("-")
        holder.setText(R.id.item_source_address, address[0])
        holder.setText(R.id.item_target_address, address.getOrElse(1) { "" })
        holder.setContent(R.id.item_realAmount,format2(item.realAmount).toString())
        holder.setContent(R.id.item_expectedShippingTime,item.expected_shipping_time)

        holder.onClick(R.id.layout) {
            val intent = Intent(context,PickupMoreActivity::class.java)
            intent.putExtra("serialNumber",item.originSn)
            context.startActivity(intent)
        }
    }
}
