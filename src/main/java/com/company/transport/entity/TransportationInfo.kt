/*
 * Holds an avatar URL, a star rating, a user name and a timestamp string, and flattens them into a
 * Parcel as string, float, string, string. createFromParcel reads the four values back in that
 * order, so the two sides must change together.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

class TransportationInfo(
    var headPortraitURL: String,//头像url
    var stars: Float,//星级
    var userName: String,//用户名
    var date: String//格式(yyyy-MM-dd HH:mm:ss)
) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * No length or tag comes before these values, and TransportPlan writes them inline, so it
     * relies on exactly these four values being consumed.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(headPortraitURL)
        out.writeFloat(stars)
        out.writeString(userName)
        out.writeString(date)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportationInfo> =
            object : Parcelable.Creator<TransportationInfo> {
                override fun createFromParcel(parcel: Parcel): TransportationInfo {
                    return TransportationInfo(
                        parcel.readString(),
                        parcel.readFloat(),
                        parcel.readString(),
                        parcel.readString()
                    )
                }

                override fun newArray(size: Int): Array<TransportationInfo?> {
                    return arrayOfNulls(size)
                }

            }
    }

}
