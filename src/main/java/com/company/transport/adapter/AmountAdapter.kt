/*
 * Binds JSON amount records into item_amount list rows, showing the type name and a signed amount.
 * The myType flag picks one of two row modes when each row is bound. Mode 0 shows the creation
 * time, then either the last four card digits or the order serial, depending on whether a bank
 * code is present. Any other mode always shows the order serial, with a time taken from createTime
 * or, when that is empty, futureSettleTime.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.getString
import com.company.core.util.log
import com.company.transport.R
import com.google.gson.JsonObject

class AmountAdapter(context: Context) : BaseQuickAdapter<JsonObject, BaseViewHolder>(
    R.layout.item_amount
) {
    /**
     * Read on every bind, so changing it through setType only affects rows bound afterwards.
     */
    var myType: Int = 0


    fun setType(type: Int) {
        this.myType = type
    }

    override fun convert(holder: BaseViewHolder, item: JsonObject) {
        log(item)
        holder.setText(R.id.amountTypeName, item.getString("amountTypeName"))
        // For example, amount "12.50" with inOrOut "OUT" shows "-12.50"; any other inOrOut value
        // shows "12.50" unsigned.
        holder.setText(R.id.amount, if (item.getString("inOrOut") == "OUT") "-" + item.getString("amount") else item.getString("amount"))
        if (myType == 0) {
            holder.setText(R.id.createTime, item.getString("createTime"))
            val bankCode = item.getString("bankCode")
            // The bank and order sections are mutually exclusive; each branch hides the other
            // section so a recycled row does not keep the previous item's section visible.
            if (bankCode.isNotEmpty()) {
                // only the last four digits of the card are shown
                val bankNo = bankCode.substring(bankCode.length - 4)
                // For example, bankCode "6222021234567890" is shown as "**** **** **** 7890".
                holder.setText(R.id.bankCode, "**** **** **** $bankNo")
                holder.setVisible(R.id.ly_bank, true)
                holder.setGone(R.id.ly_order, true)
            } else {
                holder.setText(R.id.orderSerialNumber, item.getString("orderSerialNumber"))
                holder.setVisible(R.id.ly_order, true)
                holder.setGone(R.id.ly_bank, true)
            }
        } else {
            log(item.getString("createTime"))
            if (item.getString("createTime").isNotEmpty()){
                holder.setText(R.id.createTime, item.getString("createTime"))
            }else{
                holder.setText(R.id.createTime, item.getString("futureSettleTime"))
            }
            holder.setText(R.id.orderSerialNumber, item.getString("orderSerialNumber"))
            holder.setVisible(R.id.ly_order, true)
            holder.setGone(R.id.ly_bank, true)
        }
    }
}
