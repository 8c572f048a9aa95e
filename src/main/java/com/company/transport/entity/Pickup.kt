/*
 * Holds a pickup's origin number, waybill fee, route and expected shipping time, all as strings,
 * and passes them between Android components as a Parcelable.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 提货信息
 */
class Pickup (
    /** 原始单号 */
    val originSn: String,
    /** 运单费用 */
    val realAmount: String,
    /** 运输路线 */
    val transport_route: String,
    /** 预计发货时间 */
    val expected_shipping_time: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(originSn)
        out.writeString(realAmount)
        out.writeString(transport_route)
        out.writeString(expected_shipping_time)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Pickup> = object: Parcelable.Creator<Pickup> {
            override fun createFromParcel(parcel: Parcel): Pickup {
                // The arguments follow the write order in writeToParcel; the fee stays a String,
                // so no number parsing happens here, and a null string in the parcel makes !!
                // throw NullPointerException.
                return Pickup(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Pickup?> {
                return arrayOfNulls(size)
            }
        }
    }
}
