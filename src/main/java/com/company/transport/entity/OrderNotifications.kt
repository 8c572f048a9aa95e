/*
 * Carries one waybill notification's content and creation time through a Parcel so it can be
 * passed between Android components; CREATOR reads the two strings back in the order writeToParcel
 * writes them.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 消息：运单通知
 */
class OrderNotifications (
    /** 内容 */
    val content: String,
    /** 创建时间 */
    val createTime: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(content)
        out.writeString(createTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderNotifications> = object : Parcelable.Creator<OrderNotifications> {
            override fun createFromParcel(parcel: Parcel): OrderNotifications {
                // Swapping these two reads would exchange content and createTime without any
                // error, since both are strings.
                return OrderNotifications(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<OrderNotifications?> {
                return arrayOfNulls(size)
            }
        }
    }
}
