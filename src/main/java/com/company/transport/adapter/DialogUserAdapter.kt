/*
 * Lists drivers in a dialog with their avatar, name and phone, and forwards the tapped driver to
 * onItemClick.
 */
package com.company.transport.adapter

import android.content.Context
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.core.util.onClick
import com.company.core.util.setIcon
import com.company.transport.R
import com.company.transport.entity.Driver

class DialogUserAdapter(context: Context) :
    BaseQuickAdapter<Driver, BaseViewHolder>(R.layout.item_dialog_user) {
    override fun convert(holder: BaseViewHolder, item: Driver) {
        holder.getView<ImageView>(R.id.img_avatar).setIcon(item.userAvatar)
        holder.setText(R.id.aty_name,item.name)
        holder.setText(R.id.aty_phone,item.phone)
        holder.onClick(R.id.layout){ onItemClick.invoke(item) }
    }
    /**
     * This is lateinit with no default, so the host must assign it before any row is tapped, or
     * the access throws.
     */
    lateinit var onItemClick:(Driver)->Unit

}
