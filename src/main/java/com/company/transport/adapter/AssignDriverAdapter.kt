/*
 * Shows AssignDriver people as selectable cards and enforces selection limits when a card is
 * tapped. The caller sets trainNum, vehicleTypeName and vehicleVarietyName before the user taps,
 * and selectNum keeps a running count of selections. Tapping a selected card deselects it and
 * lowers the count. Tapping an unselected card raises the count first, then checks the vehicle
 * type, the category and the trainNum cap. Any failed check undoes the increment and shows a
 * toast.
 */
package com.company.transport.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.component.onClick
import com.company.core.util.log
import com.company.core.util.setContent
import com.company.core.util.setIcon
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.entity.AssignDriver

class AssignDriverAdapter(context: Context) : BaseQuickAdapter<AssignDriver, BaseViewHolder>(
    R.layout.item_person
) {
    /**
     * Upper bound for selectNum; it is dereferenced with !! on every select attempt, so it must be
     * set before cards are tapped.
     */
    var trainNum: Int? = null
    var isDismantle: Boolean = false
    var vehicleVarietyName: String? = null
    var vehicleTypeName: String? = null
    var checkType: String? = null
    /**
     * Starts at 1, so with trainNum 3 the count goes 1→2 and 2→3 for two selections, and a third
     * attempt makes 4, which exceeds 3 and is rolled back.
     */
    var selectNum: Int = 1
    override fun convert(holder: BaseViewHolder, item: AssignDriver) {
        val headPortrait = holder.getView<ImageView>(R.id.item_headPortrait)
        headPortrait.setIcon(item.headPortrait)
        holder.setText(R.id.item_name, item.name)
        // A relation of 1 gets the first label; every other value, including null, gets the
        // second.
        holder.setText(R.id.tx_relation, if (item.relation == 1) "职员" else "外协")
        holder.setContent(R.id.item_mobile, item.mobile)
        holder.setContent(R.id.item_roleName, item.roleName)
        val layout = holder.getView<View>(R.id.layout)
        // Both branches set both backgrounds because recycled views carry over the previous item's
        // drawables.
        if (item.selected) {
            holder.setBackgroundResource(R.id.layout, R.drawable.bk_blue_corner_solid)
            holder.setBackgroundResource(R.id.selected, R.drawable.br_select)
        } else {
            holder.setBackgroundResource(R.id.layout, R.drawable.bk_gray_corner_solid)
            holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
        }
        // The listener is reattached on each bind and captures this holder and item.
        layout.onClick {
            if (item.selected) {
                holder.setBackgroundResource(R.id.layout, R.drawable.bk_gray_corner_solid)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
                // Deselecting updates only this row's views and does not notify the adapter.
                selectNum--
                item.selected = false
            } else {
                // Incrementing before the checks lets the cap check test the count that would
                // result, and each rejection below decrements before returning.
                selectNum++
                if (item.transportationType == null || item.transportationCategory == null) {
                    selectNum--
                    toast(context, "所选司机车辆类型不匹配")
                    return@onClick
                }
                // Matching is by substring containment, so for example a vehicleTypeName of
                // "Flatbed,Box" accepts an item whose transportationType is "Box".
                if (!vehicleTypeName.toString().contains(item.transportationType) || !vehicleVarietyName.toString()
                        .contains(item.transportationCategory)
                ) {
                    selectNum--
                    toast(context, "所选司机车辆类型不匹配")
                    return@onClick
                }
                if (trainNum!! < selectNum) {
                    log("------------trainNum-$trainNum---------------selectNum--$selectNum")
                    selectNum--
                    toast(context, "邀约车次与人数不匹配")
                    return@onClick
                }
                // The item is known to be unselected here, so this sets it to true;
                // notifyDataSetChanged then rebinds every row.
                item.selected = !item.selected
                if (item.selected) {
                    holder.setBackgroundResource(R.id.layout, R.drawable.bk_blue_corner_solid)
                    holder.setBackgroundResource(R.id.selected, R.drawable.br_select)
                }
                notifyDataSetChanged()
            }
        }

    }
}
