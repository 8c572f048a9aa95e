/*
 * Carries one system announcement through a Parcel so it can move between Android components,
 * writing seven fields in a fixed order that CREATOR reads back in the same order.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 消息：系统通知
 */
class MessageSystem (
    /** 通知id */
    val id: Int,
    /** 通知类型标签 */
    val announceTypeName: String,
    /** 标题 */
    val title: String,
    /** 内容 */
    val content: String,
    /** 通知类型 */
    val announceType: String,
    /** 发布时间 */
    val realPublishTime: String,
    /** 是否已读 */
    val isRead: Boolean
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(announceTypeName)
        out.writeString(title)
        out.writeString(content)
        out.writeString(announceType)
        out.writeString(realPublishTime)
        // isRead is stored as 1 or 0 and decoded with != 0.
        out.writeInt(if (isRead) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageSystem> = object : Parcelable.Creator<MessageSystem> {
            override fun createFromParcel(parcel: Parcel): MessageSystem {
                // The arguments follow the constructor's order, which is also the write order;
                // because six of the fields are strings, a mismatch would put values in the wrong
                // fields without any error.
                return MessageSystem(parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<MessageSystem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
