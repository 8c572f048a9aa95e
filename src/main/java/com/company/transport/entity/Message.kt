/*
 * Carries one reminder notification between Android components by writing its eight fields into a
 * Parcel and rebuilding them through CREATOR. writeToParcel and createFromParcel rely on the same
 * field order, so adding or reordering a constructor parameter means changing both together.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 消息:提醒通知
 */
class Message (
    /** 提醒ID */
    val id: Int,
    /** 提醒类型 */
    val remindType: String,
    /** 提醒类型名称 */
    val remindName: String,
    /** 标题 */
    val title: String,
    /** 内容 */
    val content: String,
    /** 转运内容 */
    val transmitContent: String,
    /** 创建时间 */
    val createTime: String,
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
        out.writeString(remindType)
        out.writeString(remindName)
        out.writeString(title)
        out.writeString(content)
        out.writeString(transmitContent)
        out.writeString(createTime)
        // isRead is written as the int 1 or 0 and read back with != 0, so any nonzero int comes
        // back as true.
        out.writeInt(if (isRead) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            override fun createFromParcel(parcel: Parcel): Message {
                return Message(parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }
    }
}
