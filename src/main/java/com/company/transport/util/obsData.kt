/*
 * Holds the id, operation type and file name of a storage callback reply. It writes them to a
 * Parcel and reads them back in that same order, and it prints itself as JSON.
 */
package com.company.transport.util

import android.os.Parcel
import android.os.Parcelable
import com.company.transport.entity.toJsonString

data class obsData(val id: String, val operationType: String,val  fileName: String) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(operationType)
        out.writeString(fileName)
    }

    override fun toString(): String = toJsonString()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<obsData> {
            override fun createFromParcel(parcel: Parcel) =
                obsData(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<obsData>(size)
        }
    }
}
