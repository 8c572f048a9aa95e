/*
 * Binds each MessageAppeal to an item_message_appeal row showing content, receive time, type name,
 * read marker and a coloured state name. A row tap goes to the lateinit onClick, so setItemClick
 * must run before the first tap.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.onClick
import com.company.transport.R
import com.company.transport.entity.MessageAppeal

class MessageAppealAdapter(context: Context) :
    BaseQuickAdapter<MessageAppeal, BaseViewHolder>(R.layout.item_message_appeal) {

    lateinit var onClick: (MessageAppeal) -> Unit
    override fun convert(holder: BaseViewHolder, item: MessageAppeal) {
        holder.setText(R.id.tx_content, item.content)
        holder.setText(R.id.tx_receiveTime, item.receiveTime)
        holder.setText(R.id.tx_title,item.appealTypeName)
        // Gone for read appeals, visible for unread ones.
        holder.setGone(R.id.im_isRead,item.isRead)
        holder.setText(R.id.tx_appealStateName,item.appealStateName)
        // Only an appealState exactly equal to this code colours the state name yellow; any other
        // value, null included, makes it green.
        if (item.appealState == "001"){
            holder.setTextColor(R.id.tx_appealStateName,context.getColor(R.color.yellow))
        }else{
            holder.setTextColor(R.id.tx_appealStateName,context.getColor(R.color.green))
        }

        holder.onClick(R.id.layout){ onClick(item)}
    }

    fun setItemClick(callback: (MessageAppeal) -> Unit) {
        onClick = callback
    }
}
