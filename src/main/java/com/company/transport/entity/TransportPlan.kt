/*
 * Pairs a header (avatar URL, stars, user name, date) with a list of TransportInfo orders, and
 * parcels them by reusing each child's own parcel code. The header is written first, then the list
 * length, then each order, and createFromParcel reads them in that same order.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 含有头信息的订单
 */
class TransportPlan(
    var transportationInfo: TransportationInfo,
    var transportInfo: List<TransportInfo>
) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        transportationInfo.writeToParcel(out, flags)
        // The count prefix tells the reader how many TransportInfo blocks follow. For a list of 2,
        // the parcel holds the header, then 2, then two info blocks; for an empty list it holds
        // the header and 0.
        out.writeInt(transportInfo.size)
        transportInfo.forEach {
            it.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportPlan> =
            object : Parcelable.Creator<TransportPlan> {
                override fun createFromParcel(parcel: Parcel): TransportPlan {
                    val transportationInfo = TransportationInfo.CREATOR.createFromParcel(parcel)
                    val infoSize = parcel.readInt()
                    val infos = ArrayList<TransportInfo>(infoSize)
                    repeat(infoSize) {
                        infos.add(TransportInfo.CREATOR.createFromParcel(parcel))
                    }
                    return TransportPlan(transportationInfo, infos)
                }

                override fun newArray(size: Int): Array<TransportPlan?> = arrayOfNulls(size)
            }
    }
}
