/*
 * Carries one appeal notification, with its type and state codes and their display names, through
 * a Parcel so it can be passed between Android components. writeToParcel sets the field order that
 * CREATOR reads back, and here isRead sits before the last string rather than at the end.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 消息：诉求通知
 */
class MessageAppeal (
    /** 主键 */
    val id: Int,
    /** 诉求类型 */
    val appealType: String,
    /** 诉求类型名称 */
    val appealTypeName: String,
    /** 内容 */
    val content: String,
    /** 诉求状态 */
    val appealState: String,
    /** 诉求状态名称 */
    val appealStateName: String,
    /** 是否已读 */
    val isRead: Boolean,
    /** 接收时间 */
    val receiveTime: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(appealType)
        out.writeString(appealTypeName)
        out.writeString(content)
        out.writeString(appealState)
        out.writeString(appealStateName)
        // isRead goes out as 1 or 0 between two strings, so createFromParcel must read the int in
        // this same seventh slot or every later field shifts.
        out.writeInt(if (isRead) 1 else 0)
        out.writeString(receiveTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MessageAppeal> = object : Parcelable.Creator<MessageAppeal> {
            override fun createFromParcel(parcel: Parcel): MessageAppeal {
                return MessageAppeal(parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<MessageAppeal?> {
                return arrayOfNulls(size)
            }
        }
    }
}
