/*
 * Holds a driver's identity, contact, avatar and default vehicle fields and passes them between
 * Android components as a Parcelable. writeToParcel writes all fourteen fields in declaration
 * order, and CREATOR reads them back positionally in that order. toString outputs JSON.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class Driver : Parcelable {

    val id: Long
    val userId: Long
    val name: String
    val phone: String
    val model: String
    val mobile: String
    val defaultTransportation: String
    val userAvatar: String
    val headPortraitURL: String
    val state: String
    val transportationType: String
    val transportationCategory: String
    val load: BigDecimal
    /**
     * theme is the only var and defaults to "blue" when the caller does not give one.
     */
    var theme: String

    /**
     * Many parameters default to empty strings or 0, so a caller needs only id, name,
     * defaultTransportation, the two transportation strings and load. An empty default is
     * parcelled and restored as an empty string, not as null.
     */
    constructor(
        id: Long,
        userId: Long = 0,
        name: String,
        phone: String = "",
        model: String = "",
        mobile: String = "",
        defaultTransportation: String,
        userAvatar: String = "",
        headPortraitURL: String = "",
        state: String = "",
        transportationType: String,
        transportationCategory: String,
        load: BigDecimal,
        theme: String = "blue"
    ) {
        this.id = id
        this.userId = userId
        this.name = name
        this.phone = phone
        this.model = model
        this.mobile = mobile
        this.defaultTransportation = defaultTransportation
        this.userAvatar = userAvatar
        this.headPortraitURL = headPortraitURL
        this.state = state
        this.transportationType = transportationType
        this.transportationCategory = transportationCategory
        this.load = load
        this.theme = theme
    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Driver> = object : Parcelable.Creator<Driver> {
            override fun createFromParcel(parcel: Parcel): Driver {
                // All fourteen arguments are passed positionally, so defaults never apply here and
                // each read must sit at the same index as its write. Swapping two adjacent
                // readString calls would silently mix up fields, because they share a type.
                return Driver(
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as BigDecimal,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Driver?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(userId)
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeString(model)
        parcel.writeString(mobile)
        parcel.writeString(defaultTransportation)
        parcel.writeString(userAvatar)
        parcel.writeString(headPortraitURL)
        parcel.writeString(state)
        parcel.writeString(transportationType)
        parcel.writeString(transportationCategory)
        // Parcel has no BigDecimal method, so load goes through Java serialization and is cast
        // back to BigDecimal on read.
        parcel.writeSerializable(load)
        parcel.writeString(theme)
    }
}
