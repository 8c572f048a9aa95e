/*
 * Binds each Fleet into one row of the fleet list: title, serial number, a coloured label chosen
 * from isVirtual, the load with a tonne suffix, a cargo text and a count. BaseQuickAdapter calls
 * convert for every bound row, so each setting is reapplied on recycled holders. Tapping the row
 * opens FleetMoreActivity for that fleet, and the row's more area is hidden in every row.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.FormLabel
import com.company.core.util.format2
import com.company.core.util.log
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.transport.R
import com.company.transport.entity.Fleet
import com.company.transport.entity.toJsonString
import com.company.transport.fleet.FleetMoreActivity

//车队列表
class FleetListAdapter(context: Context) : BaseQuickAdapter<Fleet, BaseViewHolder>(R.layout.item_fleet_list) {

    var itemClick: (Fleet) -> Unit = {}

    fun onItemClick(callback: (Fleet) -> Unit) {
        itemClick = callback
    }

    override fun convert(holder: BaseViewHolder, item: Fleet) {

        log(item.toJsonString())
        holder.setText(R.id.tx_title, item.name)
        holder.setText(R.id.tx_serialNumber, item.serialNumber)

        //0自有、1外协
        if (item.isVirtual == 1) {
            // Values other than 0 and 1 match neither branch, so the label keeps whatever style
            // and text the recycled holder last had.
            holder.setBackgroundResource(R.id.tx_label, R.drawable.bk_yellow_corner4)
            holder.setTextColor(R.id.tx_label, context.getColor(R.color.yellow))
            holder.setText(R.id.tx_label, "外协车队")
        }
        if (item.isVirtual == 0) {
            holder.setBackgroundResource(R.id.tx_label, R.drawable.bk_green_corner4)
            holder.setTextColor(R.id.tx_label, context.getColor(R.color.green))
            holder.setText(R.id.tx_label, "自有车队")
        }

        log(item.overallLoad, item.overallLoad.toString().format2())
        setContent(holder, R.id.item_ton, "${item.overallLoad.toString().format2()}吨")

        // Only the part before the first hyphen is shown, e.g. "A-B-C" gives "A"; a category with
        // no hyphen is skipped here.
        if (item.transportationCategory != null && item.transportationCategory.indexOf("-") != -1) {
            setContent(holder, R.id.item_cargo, item.transportationCategory.split("-")[0])
        }

        // This runs after the category step, so a non-null transportationType replaces the text
        // that step wrote.
        if (item.transportationType != null) {
            setContent(holder, R.id.item_cargo, item.transportationType)
        }

        // The value is read back from the FormLabel after both steps, so the placeholder is
        // written only when neither step produced text.
        val type = holder.getView<FormLabel>(R.id.item_cargo).value
        if (type.isEmpty()) {
            setContent(holder, R.id.item_cargo, "暂无")
        }
        setContent(holder, R.id.item_title, "${item.number}辆")


        // The fleet's id travels as the "id" extra; it is the only data this row hands to
        // FleetMoreActivity.
        holder.onClick(R.id.layout) {
            val intent = Intent(context, FleetMoreActivity::class.java)
            intent.putExtra("id", item.id)
            context.startActivity(intent)
        }

        // The parent of bn_more is hidden rather than the button itself, so the button and
        // anything sharing that container disappear.
        val bnMore = holder.getView<View>(R.id.bn_more)
        val layoutMore = bnMore.parent as View
        layoutMore.visibility = View.GONE

    }
}
