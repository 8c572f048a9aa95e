/*
 * Binds each Driver into a row of a fleet's driver list: a circular avatar, name, phone, a status
 * text from state, default transport, load and vehicle category. Three taps are wired per row. One
 * opens TransportPlanActivity for the driver, one opens FleetAddUserActivity prefilled with the
 * driver's details and the current teamId, and one hands the driver to itemRemoveClick. Both
 * fields are set by the owner; until then teamId is 0 and the remove tap does nothing.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.format2
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.transport.R
import com.company.transport.entity.Driver
import com.company.transport.fleet.FleetAddUserActivity
import com.company.transport.user.TransportPlanActivity

//车队司机
class FleetUserAdapter(context: Context) : BaseQuickAdapter<Driver, BaseViewHolder>(R.layout.item_fleet_user) {

    var itemRemoveClick: (Driver) -> Unit = {}
    var teamId = 0L

    override fun convert(holder: BaseViewHolder, item: Driver) {

        val img = holder.getView<ImageView>(R.id.im_userAvatar)
        // An empty URL loads the bundled head drawable instead, with the same circle crop, so a
        // recycled row does not keep the previous driver's photo.
        if (item.userAvatar.isNotEmpty()) {
            Glide.with(context).load(item.userAvatar).apply(RequestOptions.bitmapTransform(CircleCrop())).into(img)
        } else {
            Glide.with(context).load(R.drawable.head).apply(RequestOptions.bitmapTransform(CircleCrop())).into(img)
        }

        holder.setText(R.id.tx_title, item.name)
        holder.setText(R.id.tx_phone, item.phone)
        // Only the exact string "0" gives the first label; any other value, including an empty
        // one, shows the second.
        holder.setText(R.id.tx_state, if (item.state == "0") "空闲中" else "运输中")

        setContent(holder, R.id.item_defaultTransportation, item.defaultTransportation)
        //载重
        setContent(holder, R.id.item_load, item.load.toString().format2())
        //车辆类型
        setContent(holder, R.id.item_type, item.transportationCategory)

        holder.onClick(R.id.bn_plan) {
            val intent = Intent(context, TransportPlanActivity::class.java)
            intent.putExtra("userId", item.id)
            context.startActivity(intent)
        }

        holder.onClick(R.id.bn_switch) {
            val intent = Intent(context, FleetAddUserActivity::class.java)
            // The driver's defaultTransportation goes out as "mark", the driver id as "userId" and
            // the team id as "id".
            intent.putExtra("mark", item.defaultTransportation)

            intent.putExtra("userId", item.id)
            intent.putExtra("head", item.userAvatar)
            intent.putExtra("name", item.name)
            intent.putExtra("phone", item.phone)
            intent.putExtra("id", teamId)
            context.startActivity(intent)
        }

        holder.onClick(R.id.img_remove) {
            itemRemoveClick(item)
        }

        // The remove icon shows only for state "0", the same state that picks the first status
        // label, so a driver in any other state has no remove tap in the row.
        holder.setVisible(R.id.img_remove, item.state == "0")
    }
}
