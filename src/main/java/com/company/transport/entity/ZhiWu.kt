/*
 * Keeps one role as an id and a name, sent between Android components as a Parcelable.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 职务: one company role of a member (id 7 is the role that plans transport).
 */
class ZhiWu(val id: Int, val name: String) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int = 0

    /**
     * Writes id before name; createFromParcel must read them in this same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZhiWu> = object : Parcelable.Creator<ZhiWu> {
            // A null name read back becomes empty text.
            override fun createFromParcel(parcel: Parcel): ZhiWu = ZhiWu(parcel.readInt(), parcel.readString() ?: "")
            override fun newArray(size: Int): Array<ZhiWu?> = arrayOfNulls(size)
        }
    }
}
