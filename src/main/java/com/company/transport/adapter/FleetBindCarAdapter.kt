/*
 * Shows BindCar rows as a single-choice list with plate mark, load, type, own or external
 * relation, default and licence badges, and an optional note. Like a radio group, tapping a row
 * always selects it. lastItem, currentView and currentIcon remember the previously selected row so
 * that its background and flag can be cleared. convert seeds them, and each tap replaces them.
 */
package com.company.transport.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.format2
import com.company.core.util.log
import com.company.core.util.onClick
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.entity.BindCar
import com.company.transport.entity.toJsonString

class FleetBindCarAdapter(context: Context) : BaseQuickAdapter<BindCar, BaseViewHolder>(R.layout.item_bind_car) {
    var itemClick: (item: BindCar) -> Unit = {}
    override fun convert(holder: BaseViewHolder, item: BindCar) {
        log(item.toJsonString())
        if (item.text != null) {
            holder.setVisible(R.id.tx_text, true)
            holder.setText(R.id.tx_text, item.text)
        } else {
            // A null text removes the note from the layout entirely instead of leaving a blank
            // space.
            holder.setGone(R.id.tx_text, true)
        }

        if (item.selected) {
            lastItem = item
            currentView = holder.getView(R.id.ly_bg)
            currentIcon = holder.getView(R.id.ic_selected)
            holder.setBackgroundResource(R.id.ly_bg, R.drawable.bk_blue_corner_solid)
            holder.setBackgroundResource(R.id.ic_selected, R.drawable.br_select)
        } else {
            holder.setBackgroundResource(R.id.ly_bg, R.drawable.bk_gray_corner_solid)
            holder.setBackgroundResource(R.id.ic_selected, R.drawable.br_unselect)
        }
        val icon=holder.getView<ImageView>(R.id.icon)
        // Without an icon string, the ImageView is not touched.
        if(!item.transportationIcon.isNullOrEmpty()){
            icon.setIcon(item.transportationIcon)
        }
        holder.setText(R.id.tx_licence, item.mark)
        holder.setVisible(R.id.tx_default, item.isDefault == 1)
        holder.setText(R.id.tx_weight, "${item.load.toString().format2()}吨")
        // The licence badge appears only when licenseState is 3; any other state hides it.
        holder.setVisible(R.id.tx_auth, item.licenseState == 3)
        // The category is shown when present, otherwise the type.
        holder.setText(R.id.tx_type, item.transportationCategory ?: item.transportationType)
        holder.setText(R.id.tx_belong, if (item.relation == 1) "自有" else "外协")
        holder.onClick(R.id.ly_bg) {
            // A tap never deselects: the row stays selected, and itemClick fires again on each
            // tap.
            item.selected = true
            // The previous row is found by comparing views, not items, so tapping the same row
            // again leaves it highlighted.
            if (currentView != null && currentIcon != null && currentView != it) {
                currentView?.setBackgroundResource(R.drawable.bk_gray_corner_solid)
                currentIcon?.setBackgroundResource(R.drawable.br_unselect)
                lastItem?.selected = false
            }

            if (item.selected) {
                holder.setBackgroundResource(R.id.ly_bg, R.drawable.bk_blue_corner_solid)
                holder.setBackgroundResource(R.id.ic_selected, R.drawable.br_select)
                itemClick(item)
            } else {
                holder.setBackgroundResource(R.id.ly_bg, R.drawable.bk_gray_corner_solid)
                holder.setBackgroundResource(R.id.ic_selected, R.drawable.br_unselect)
            }
            currentView = it
            currentIcon = holder.getView(R.id.ic_selected)
            lastItem = item
        }
        // Bottom padding is forced to zero, while left, top and right keep their layout values.
        holder.getView<View>(R.id.ly_bg).setPadding(holder.getView<View>(R.id.ly_bg).paddingLeft, holder.getView<View>(R.id.ly_bg).paddingTop, holder.getView<View>(R.id.ly_bg).paddingRight, 0)
        holder.setVisible(R.id.ic_selected, true)
        // ic_selected is shown and ly_bnbg removed for every item.
        holder.setGone(R.id.ly_bnbg, true)
    }

    var lastItem: BindCar? = null
    var currentView: View? = null
    var currentIcon: View? = null
}
