/*
 * Holds one transport order's bidding state, expected start and end times, load and unload
 * addresses and mileage, and flattens them into an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the six fields in the same order and with matching types,
 * because a Parcel stores no field names. toString hands the object to toJsonString.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class TransportInfo(
    var transportState: Int,//订单竞标状态(1:正在招标  2:已经指定  3:已废除)
    var expectStartTime: String,//(格式: yyyy-MM-dd HH:mm)
    var expectEndTime: String,
    var loadAddressName: List<String>,//地址 格式:大的行政区划|小的行政区划
    var unloadAddressName: List<String>,
    var mileage: BigDecimal//里程公里
) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(transportState)
        out.writeString(expectStartTime)
        out.writeString(expectEndTime)
        out.writeStringList(loadAddressName)
        out.writeStringList(unloadAddressName)
        // BigDecimal is written with Java serialization, so the reader must use readSerializable
        // and cast back.
        out.writeSerializable(mileage)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportInfo> =
            object : Parcelable.Creator<TransportInfo> {
                // Each readString()!! throws if its slot held null; the writer only stores
                // non-null properties.
                override fun createFromParcel(parcel: Parcel): TransportInfo = TransportInfo(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readSerializable() as BigDecimal
                )

                override fun newArray(size: Int): Array<TransportInfo?> = arrayOfNulls(size)
            }
    }
}
