/*
 * Carries one driver's details between Android components as a Parcelable, and turns into JSON
 * text through toJsonString when converted to a string. Parcel data has no field names, so
 * writeToParcel and createFromParcel must handle the fourteen fields in the same order and with
 * the same types. Adding or moving a constructor parameter means changing both sides together.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

class AssignDriver(
    val userId: Long,
    val mobile: String,
    val firstName: String,
    val lastName: String,
    val name: String,
    val roleId: Int,
    val roleName: String,
    val relation: Int,
    val isDanger: Int,
    val headPortrait: String,
    var selected: Boolean = false,
    var dontSelect: Boolean = false,
    var transportationType:String,
    var transportationCategory:String
) : Parcelable {
    override fun toString() = toJsonString(this)

    override fun describeContents() = 0

    /**
     * The two booleans are stored as ints through writeInt, 1 for true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(userId)
        parcel.writeString(mobile)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(name)
        parcel.writeInt(roleId)
        parcel.writeString(roleName)
        parcel.writeInt(relation)
        parcel.writeInt(isDanger)
        parcel.writeString(headPortrait)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeInt(if (dontSelect) 1 else 0)
        parcel.writeString(transportationType)
        parcel.writeString(transportationCategory)
    }

    companion object CREATOR : Parcelable.Creator<AssignDriver> {
        /**
         * Arguments are positional, so the reads follow the write order exactly. Any nonzero int
         * restores true, and each readString()!! throws if a null string comes back.
         */
        override fun createFromParcel(parcel: Parcel) = AssignDriver(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readString()!!,

        )

        override fun newArray(size: Int): Array<AssignDriver?> = arrayOfNulls(size)
    }
}
