/*
 * Holds the uid, token and company id returned by a successful login, and passes them between
 * Android components as a Parcelable whose writeToParcel and CREATOR share one fixed field order.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * description: 后台登录成功后返回的数据模型
 */
data class LoginData(val uid: String, val token: String, val companyId: Int): Parcelable {

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uid)
        out.writeString(token)
        out.writeInt(companyId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginData> = object : Parcelable.Creator<LoginData> {
            // Reads the fields in the order writeToParcel wrote them; a null string in the parcel
            // makes !! throw NullPointerException.
            override fun createFromParcel(parcel: Parcel): LoginData {
                return LoginData(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<LoginData?> {
                return arrayOfNulls(size)
            }
        }
    }

}
