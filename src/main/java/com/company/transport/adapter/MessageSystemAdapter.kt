/*
 * Binds each MessageSystem announcement to an item_message_system row with content, publish time,
 * read marker and type name. A row tap goes to the lateinit onClick, so setItemClick has to run
 * before any row is tapped.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.onClick
import com.company.transport.R
import com.company.transport.entity.MessageSystem

class MessageSystemAdapter(context: Context) :
    BaseQuickAdapter<MessageSystem, BaseViewHolder>(R.layout.item_message_system) {

    lateinit var onClick: (MessageSystem) -> Unit
    override fun convert(holder: BaseViewHolder, item: MessageSystem) {
        holder.setText(R.id.tx_content, item.content)
        holder.setText(R.id.tx_realPublishTime,item.realPublishTime)
        // Gone when the announcement is read, visible when unread.
        holder.setGone(R.id.im_isRead,item.isRead)
        holder.setText(R.id.tx_announceTypeName,item.announceTypeName)
        holder.onClick(R.id.layout){ onClick(item)}
    }

    fun setItemClick(callback: (MessageSystem) -> Unit) {
        onClick = callback
    }
}
