/*
 * Holds one record with identifiers, load and unload address lists, driver and plate strings, two
 * BigDecimal figures, time and mileage strings, and a comment flag. As a Parcelable it can pass
 * between Android components. writeToParcel writes the fourteen fields in order and CREATOR reads
 * them back in the same order, so an added field must go into both at the same position. toString
 * returns the Gson JSON form.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class Carry : Parcelable {

    val originSn: String
    val isComplete: Int
    val loadAddressName: List<String>
    val unloadAddressName: List<String>
    val executeDriver: String
    val mobile: String
    val plateNumber: String
    val realNumber: BigDecimal
    val realAmount: BigDecimal
    val expectedShippingTime: String
    val shippingTime: String
    val executeDriverSn: String
    val mileage: String
    /**
     * isComment is the only var, so it can be changed after construction, and it is parcelled as 1
     * or 0.
     */
    var isComment: Boolean

    constructor(
        originSn: String,
        isComplete: Int,
        loadAddressName: List<String>,
        unloadAddressName: List<String>,
        executeDriver: String,
        mobile: String,
        plateNumber: String,
        realNumber: BigDecimal,
        realAmount: BigDecimal,
        expectedShippingTime: String,
        shippingTime: String,
        executeDriverSn: String,
        mileage: String,
        isComment: Boolean
    ) {
        this.originSn = originSn
        this.isComplete = isComplete
        this.loadAddressName = loadAddressName
        this.unloadAddressName = unloadAddressName
        this.executeDriver = executeDriver
        this.mobile = mobile
        this.plateNumber = plateNumber
        this.realNumber = realNumber
        this.realAmount = realAmount
        this.expectedShippingTime = expectedShippingTime
        this.shippingTime = shippingTime
        this.executeDriverSn = executeDriverSn
        this.mileage = mileage
        this.isComment = isComment
    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Carry> = object : Parcelable.Creator<Carry> {
            override fun createFromParcel(source: Parcel): Carry = Carry(
                originSn = source.readString()!!,
                isComplete = source.readInt(),
                loadAddressName = source.createStringArrayList()!!,
                unloadAddressName = source.createStringArrayList()!!,
                executeDriver = source.readString()!!,
                mobile = source.readString()!!,
                plateNumber = source.readString()!!,
                realNumber = source.readSerializable() as BigDecimal,
                realAmount = source.readSerializable() as BigDecimal,
                expectedShippingTime = source.readString()!!,
                shippingTime = source.readString()!!,
                executeDriverSn = source.readString()!!,
                mileage = source.readString()!!,
                isComment = (source.readInt() != 0)
            )

            override fun newArray(size: Int): Array<Carry?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(originSn)
        writeInt(isComplete)
        // writeStringList stores the list size and then each string, which is the layout
        // createStringArrayList expects on read.
        writeStringList(loadAddressName)
        writeStringList(unloadAddressName)
        writeString(executeDriver)
        writeString(mobile)
        writeString(plateNumber)
        writeSerializable(realNumber)
        writeSerializable(realAmount)
        writeString(expectedShippingTime)
        writeString(shippingTime)
        writeString(executeDriverSn)
        writeString(mileage)
        writeInt((if (isComment) 1 else 0))
    }
}
