/*
 * Shows Fleet rows as a single-choice list, where a tap selects or deselects a fleet after
 * checking it against the request whenever no publish type is set. Selection is remembered across
 * rows in lastItem, currentView and currentIcon: convert seeds them from an item already marked
 * selected, and each tap replaces them. Callers set vehicleTypeName, vehicleVarietyName,
 * checkType, trainNum and isDismantle before rows are tapped, and register callbacks through
 * onItemClick and onMoreClick.
 */
package com.company.transport.adapter

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.toFixString
import com.company.core.util.toast
import com.company.transport.R
import com.company.transport.entity.Fleet
import com.google.gson.JsonObject

class FleetAdapter(context: Context) : BaseQuickAdapter<Fleet, BaseViewHolder>(R.layout.item_fleet) {
    /**
     * Late-initialised, so onMoreClick must run before any more button is tapped.
     */
    lateinit var moreClick: (id: Long) -> Unit
    var itemClick: (item: Fleet) -> Unit = {}
    var trainNum: Int?=null
    var checkType: String?=null
    var isDismantle = false
    private var theme = "blue"
    var contractAssignVo = JsonObject()
    private var publishType=""
    override fun convert(holder: BaseViewHolder, item: Fleet) {
        holder.setText(R.id.tx_name, item.name)
        holder.setText(R.id.tx_remark, item.serialNumber)
        if (item.isVirtual == 1) {
            holder.setBackgroundResource(R.id.tx_category, R.drawable.bk_yellow_corner4)
            holder.setTextColor(R.id.tx_category, context.getColor(R.color.yellow))
            holder.setText(R.id.tx_category, "外协车队")
        }
        if (item.isVirtual == 0) {
            holder.setBackgroundResource(R.id.tx_category, R.drawable.bk_green_corner4)
            holder.setTextColor(R.id.tx_category, context.getColor(R.color.green))
            holder.setText(R.id.tx_category, "自有车队")
        }
        holder.setContent(R.id.tx_load, "${item.overallLoad.toFixString()}吨")
        // Only the text before the first hyphen is shown, so "A-B" displays "A"; without a hyphen
        // tx_vehicle is not written.
        if (item.transportationCategory != null && item.transportationCategory!!.indexOf("-")!=-1) {
            holder.setContent(R.id.tx_vehicle, item.transportationCategory!!.split("-")[0])
        }
        holder.setContent(R.id.tx_number, "${item.number}辆")
        // An item bound as selected becomes the current selection, so a later tap on another row
        // can grey this one out.
        if (item.selected) {
            lastItem = item
            currentView = holder.getView(R.id.layout)
            currentIcon = holder.getView(R.id.selected)
            holder.setBackgroundResource(R.id.layout, R.drawable.bk_blue_corner_solid)
            holder.setBackgroundResource(R.id.selected, R.drawable.br_select)
        } else {
            holder.setBackgroundResource(R.id.layout, R.drawable.bk_gray_corner_solid)
            holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
        }
        holder.onClick(R.id.layout) {
            // Without a publish type, the fleet must match the vehicle type and the invited trip count
            if(publishType.isEmpty()){
                if(item.transportationType!=null&&item.transportationCategory!=null){
                    // Matching uses contains, so a substring is enough; for example,
                    // vehicleTypeName "X,Y" accepts a fleet of type "Y".
                    if(!vehicleTypeName.toString().contains(item.transportationType!!)||!vehicleVarietyName.toString().contains(item.transportationCategory!!)){
                        context.toast("所选车队车辆类型不匹配")
                        return@onClick
                    }
                    // Under checkType "1" the fleet's count must equal trainNum unless isDismantle
                    // is set; otherwise the count may not exceed trainNum. For example, with
                    // trainNum 5 a fleet of 3 fails under "1" but passes otherwise, while a fleet
                    // of 6 fails both.
                    if(checkType=="1"){
                        if(!isDismantle&&trainNum!!!=item.number.toInt()){
                            context.toast("邀约车次与车队人数不匹配")
                            return@onClick
                        }
                    }else{
                        if(trainNum!!<item.number.toInt()){
                            context.toast("邀约车次与车队人数不匹配")
                            return@onClick
                        }
                    }
                }
            }
            // A second tap on the selected fleet deselects it and skips itemClick.
            item.selected = !item.selected

            // The previous row is reset only when a different item is tapped. Tapping the same
            // item is handled by the toggle alone.
            if (currentView != null && currentIcon != null && lastItem !== item) {
                currentView?.setBackgroundResource(R.drawable.bk_gray_corner_solid)
                currentIcon?.setBackgroundResource(R.drawable.br_unselect)
                lastItem?.selected = false
            }
            if (item.selected) {
                // Any theme other than "blue" gets the orange drawables on tap.
                holder.setBackgroundResource(R.id.layout, if (theme == "blue") R.drawable.bk_blue_corner_solid else R.drawable.bk_orange_corner_solid)
                holder.setBackgroundResource(R.id.selected, if (theme == "blue") R.drawable.br_select else R.drawable.br_select_orange)
                itemClick(item)
            } else {
                holder.setBackgroundResource(R.id.layout, R.drawable.bk_gray_corner_solid)
                holder.setBackgroundResource(R.id.selected, R.drawable.br_unselect)
            }
            // The tapped row becomes the reference for the next tap: tap A, then B, and A is
            // greyed and unflagged while B is selected and passed to itemClick.
            currentIcon = holder.getView(R.id.selected)
            lastItem = item
            currentView = it
        }
        holder.onClick(R.id.bn_more) {
            moreClick(item.id)
        }
        // Only the exact value "orange" recolours the more button.
        if (theme == "orange") {
            holder.setTextColor(R.id.bn_more, context.getColor(R.color.orange_0))
        }
    }

    fun onMoreClick(callback: (id: Long) -> Unit) {
        moreClick = callback
    }

    fun onItemClick(callback: (item: Fleet) -> Unit) {
        itemClick = callback
    }

    fun setTheme(theme: String) {
        this.theme = theme
    }

    fun setContractAssign(data: JsonObject) {
        contractAssignVo = data
    }
    fun setPublishType(publishType:String){
        this.publishType=publishType
    }

    /**
     * Shared selection state, written both by convert and by the tap handler.
     */
    var lastItem: Fleet? = null
    var currentIcon: View? = null
    var currentView: View? = null
    var vehicleTypeName: String?=null
    var vehicleVarietyName: String?=null
}
