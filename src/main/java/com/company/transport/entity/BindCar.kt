/*
 * Holds one bound vehicle and passes it between Android components as a Parcelable; toString gives
 * JSON through toJsonString. The write and read sides must list the fourteen values in one order.
 * The BigDecimal load goes through Java serialization; the rest travel as strings, ints, longs and
 * one int-coded boolean.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class BindCar(
    var transportationIcon: String,
    var defaultTransportationMark: String,
    var isDanger: Int,
    var licenseState: Int,
    var isDefault: Int,
    var transportationType:String="",
    var transportationCategory:String="",
    val mark: String,
    var relation: Int,
    var load: BigDecimal,
    var selected: Boolean = false,
    var text: String = "",
    var transportationId: Long,
    var id: Long
) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transportationIcon)
        parcel.writeString(defaultTransportationMark)
        parcel.writeInt(isDanger)
        parcel.writeInt(licenseState)
        parcel.writeInt(isDefault)
        parcel.writeString(transportationType)
        parcel.writeString(transportationCategory)
        parcel.writeString(mark)
        parcel.writeInt(relation)
        // BigDecimal is Serializable, so the whole object is written. The cast in createFromParcel
        // throws unless a non-null BigDecimal comes back.
        parcel.writeSerializable(load)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(text)
        parcel.writeLong(transportationId)
        parcel.writeLong(id)

    }

    companion object CREATOR : Parcelable.Creator<BindCar> {
        /**
         * Every argument is passed explicitly, so the constructor defaults play no part here. The
         * order must match writeToParcel field by field.
         */
        override fun createFromParcel(parcel: Parcel) = BindCar(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readSerializable() as BigDecimal,
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readLong(),
        )

        override fun newArray(size: Int): Array<BindCar?> = arrayOfNulls(size)
    }
}
