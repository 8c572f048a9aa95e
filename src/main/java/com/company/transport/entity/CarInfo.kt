/*
 * Holds one vehicle record and lets it pass between Android components as a Parcelable.
 * writeToParcel writes the thirteen fields in a fixed order, and CREATOR rebuilds an instance by
 * reading them back in that same order, so both lists must change together. toString renders the
 * object as JSON through the toJsonString extension.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class CarInfo : Parcelable {

    val transportationIcon: String
    val id: Long
    val mark: String
    val licenseState: Int
    /**
     * load, transportationCategory and transportationType are var, so only these three can change
     * after construction.
     */
    var load: BigDecimal
    var transportationCategory: String
    var transportationType: String
    val holder: String
    val peripheralData: String
    val location: Int
    val isEtc: Int
    val category: String
    val type: String

    constructor(
        transportationIcon: String,
        id: Long,
        mark: String,
        licenseState: Int,
        load: BigDecimal,
        transportationCategory: String,
        transportationType: String,
        holder: String,
        peripheralData: String,
        location: Int,
        isEtc: Int,
        category: String,
        type: String
    ) {
        this.transportationIcon = transportationIcon
        this.id = id
        this.mark = mark
        this.licenseState = licenseState
        this.load = load
        this.transportationCategory = transportationCategory
        this.transportationType = transportationType
        this.holder = holder
        this.peripheralData = peripheralData
        this.location = location
        this.isEtc = isEtc
        this.category = category
        this.type = type

    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarInfo> = object : Parcelable.Creator<CarInfo> {
            override fun createFromParcel(parcel: Parcel): CarInfo {
                // Arguments are positional, so each read must match both the constructor parameter
                // order and the write order in writeToParcel. The !! assertions hold because every
                // string property is non-null when it is written.
                return CarInfo(
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readSerializable() as BigDecimal,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<CarInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        // Zero because no field holds a file descriptor.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transportationIcon)
        parcel.writeLong(id)
        parcel.writeString(mark)
        parcel.writeInt(licenseState)
        // Parcel has no BigDecimal method, so load goes through Java serialization and is cast
        // back after readSerializable.
        parcel.writeSerializable(load)
        parcel.writeString(transportationCategory)
        parcel.writeString(transportationType)
        parcel.writeString(holder)
        parcel.writeString(peripheralData)
        parcel.writeInt(location)
        parcel.writeInt(isEtc)
        parcel.writeString(category)
        parcel.writeString(type)
    }
}
