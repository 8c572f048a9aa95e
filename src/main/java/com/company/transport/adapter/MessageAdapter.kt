/*
 * Binds each Message to an item_message row with title, content, creation time and a read marker.
 * Taps on the remove icon go to onDelete, and taps on the row go to onClick.
 */
package com.company.transport.adapter

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.onClick
import com.company.transport.R
import com.company.transport.entity.Message

class MessageAdapter(context: Context) :
    BaseQuickAdapter<Message, BaseViewHolder>(R.layout.item_message) {
    /**
     * Both callbacks are lateinit, so setOnRemove and setItemClick must run before the first tap
     * on the matching view, or reading the property throws.
     */
    lateinit var onDelete: (Message) -> Unit
    lateinit var onClick: (Message) -> Unit
    override fun convert(holder: BaseViewHolder, item: Message) {
        holder.setText(R.id.tx_title, item.title)
        holder.setText(R.id.tx_content, item.content)
        holder.setText(R.id.tx_createTime, item.createTime)
        // The marker is gone for read messages and visible for unread ones.
        holder.setGone(R.id.im_isRead,item.isRead)
        holder.onClick(R.id.im_remove){
            onDelete(item)
        }
        holder.onClick(R.id.layout){
            onClick(item)
        }
    }

    fun setOnRemove(callback: (Message) -> Unit) {
        onDelete = callback
    }

    fun setItemClick(callback: (Message) -> Unit) {
        onClick = callback
    }
}
