/*
 * Binds each TransportInfo to an item_transport_plan row with a status icon, expected times,
 * mileage and load and unload places.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.transport.R
import com.company.transport.entity.TransportInfo

class TransportPlanAdapter(context: Context): BaseQuickAdapter<TransportInfo, BaseViewHolder>(R.layout.item_transport_plan, null) {
    override fun convert(holder: BaseViewHolder, item: TransportInfo) {
        // transportState 2 selects the transporting icon; every other value gets the plain
        // transport icon.
        holder.setBackgroundResource(R.id.ic_status, if (item.transportState == 2) R.drawable.ic_transporting else R.drawable.ic_transport)
        holder.setText(R.id.tx_start_time, item.expectStartTime)
        // The address is split only when it has exactly three parts: part 2 is the detail line,
        // and parts 0 and 1 joined by a space are the city line. Any other size blanks both texts.
        holder.setText(R.id.tx_start_place_detail, if (item.loadAddressName.size == 3) item.loadAddressName[2] else "")
        holder.setText(R.id.tx_start_place_city, if (item.loadAddressName.size == 3) "${item.loadAddressName[0]} ${item.loadAddressName[1]}" else "")
        holder.setText(R.id.tx_distance, "${item.mileage}km")
        holder.setText(R.id.tx_end_time, item.expectEndTime)
        holder.setText(R.id.tx_end_place_detail, if (item.unloadAddressName.size == 3) item.unloadAddressName[2] else "")
        holder.setText(R.id.tx_end_place_city, if (item.unloadAddressName.size == 3) "${item.unloadAddressName[0]} ${item.unloadAddressName[1]}" else "")
    }
}
