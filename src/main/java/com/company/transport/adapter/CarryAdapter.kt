/*
 * Fills an item_carry row for one transport record with its serial, completion, load and unload
 * addresses, distance, driver, plate, tonnage and times. Completed records show the extra info
 * block, the actual shipping time and amount, and either the appraise or the already-appraised
 * button depending on isComment. Open records show placeholders instead. Tapping the row opens the
 * detail screen with the times, driver serial and completion as extras, and the appraise button
 * hands the record to callback.
 */
package com.company.transport.adapter

import android.content.Context
import android.content.Intent

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.log
import com.company.core.util.onClick
import com.company.core.util.setContent
import com.company.core.util.setTitle
import com.company.core.util.toFixString
import com.company.transport.R
import com.company.transport.carry.CarryMoreActivity
import com.company.transport.entity.Carry

class CarryAdapter(context: Context) :
    BaseQuickAdapter<Carry, BaseViewHolder>(R.layout.item_carry) {
    override fun convert(holder: BaseViewHolder, item: Carry) {
        holder.setText(R.id.tx_originSn,item.originSn)
        holder.setText(R.id.tx_isComplete,if(item.isComplete==1)"已完成" else "未完成")
        val strBegin = item.loadAddressName
        // Each address list needs at least two entries, because indexes 0 and 1 are read
        // unconditionally; index 2 becomes the title when present, otherwise the title is blank.
        holder.setTitle(R.id.item_loadAddress,if(strBegin.size>2)strBegin[2]else "")
        holder.setContent(R.id.item_loadAddress,"${strBegin[0]} ${strBegin[1]}")
        holder.setText(R.id.distance,"${item.mileage}km")
        val strEnd = item.unloadAddressName
        holder.setTitle(R.id.item_unloadAddress,if(strEnd.size>2)strEnd[2]else "")
        holder.setContent(R.id.item_unloadAddress,"${strEnd[0]} ${strEnd[1]}")

        holder.setContent(R.id.item_executeDriver,item.executeDriver)
        holder.setContent(R.id.item_mobile,item.mobile)
        holder.setContent(R.id.item_plateNumber,item.plateNumber)
        holder.setContent(R.id.item_realNumber,"${toFixString(item.realNumber)}吨")
        holder.setContent(R.id.item_expectedShippingTime,item.expectedShippingTime)

        holder.setContent(R.id.item_executeDriverSn,item.executeDriverSn)

        // Only isComplete 1 counts as done; 0 or any other value takes the placeholder branch.
        if (item.isComplete==1){
            holder.setVisible(R.id.aty_input_info,true)
            if (!item.isComment) holder.setVisible(R.id.bn_appraise,true)
            else   holder.setVisible(R.id.bn_hasAppraise,true)
            // A rebound (or reused) row hides the button of the other state.
            holder.setGone(R.id.bn_appraise, item.isComment)
            holder.setGone(R.id.bn_hasAppraise, !item.isComment)
            holder.setContent(R.id.item_shippingTime,item.shippingTime)
            holder.setContent(R.id.item_realAmount,"${toFixString(item.realAmount)}吨")
        }
        else{
            holder.setContent(R.id.item_shippingTime,"暂无")
            holder.setContent(R.id.item_realAmount,"无")
            holder.setVisible(R.id.aty_input_info,false)
        }

       // Registered for every row whatever its state; callback is lateinit, so it must be set
       // before the first tap.
       holder.onClick(R.id.bn_appraise){ callback.invoke(item) }

        holder.onClick(R.id.layout){
            val intent=Intent(context,CarryMoreActivity::class.java)
            intent.putExtra("expected_shipping_time", item.expectedShippingTime)
            intent.putExtra("shipping_time", item.shippingTime)
            intent.putExtra("serialNumber", item.executeDriverSn)
            intent.putExtra("isComplete", item.isComplete)
            log("${item.executeDriverSn}, ${item.originSn}")
            context.startActivity(intent)
        }
    }

    /**
     * Receives the record whose appraise button was tapped; it has no default value.
     */
    lateinit var callback:(Carry)->Unit
}
