/*
 * Shows Driver rows with a circle-cropped avatar, name, default vehicle, vehicle type, load and
 * category. The orange style is chosen per item through its theme field.
 */
package com.company.transport.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.transport.R
import com.company.transport.entity.Driver
import com.company.transport.entity.toJsonString

class FleetDriverAdapter(context: Context) : BaseQuickAdapter<Driver, BaseViewHolder>(R.layout.item_fleet_person) {
    override fun convert(holder: BaseViewHolder, item: Driver) {
        log(item.toJsonString())
        holder.getView<ImageView>(R.id.img_avatar).let {
            // Glide loads the avatar only when the URL is non-null and non-empty; otherwise no
            // request is made.
            item.userAvatar?.let { it1 ->
                if(!it1.isNullOrEmpty()){
                    Glide.with(context).load(item.userAvatar).apply(RequestOptions.bitmapTransform(CircleCrop())).into(it)
                }

            }
        }
        holder.setText(R.id.tx_name, (item.name))
        holder.setText(R.id.tx_default_transportation, (item.defaultTransportation))
        // tx_vehicle is written only for a non-empty type, while load and category are always
        // written.
        if (!item.transportationType.isNullOrEmpty())
            holder.setContent(R.id.tx_vehicle, item.transportationType)
        holder.setContent(R.id.tx_driver_load, "${item.load}吨")
        holder.setContent(R.id.tx_vehicle_category, item.transportationCategory)
        // The theme comes from each Driver rather than from the adapter, so only items whose theme
        // is exactly "orange" get the orange label, and others keep the layout style.
        if (item.theme == "orange") {
            holder.setBackgroundResource(R.id.tx_default_transportation, R.drawable.bk_orange_corner_solid)
            holder.setTextColor(R.id.tx_default_transportation, context.getColor(R.color.orange_0))
        }
    }

}
