/*
 * Carries a vehicle entry plus a selected flag. writeToParcel writes it field by field, CREATOR
 * rebuilds it in the same order, and toString gives JSON.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class CarItem : Parcelable {

    val transportationIcon: String
    val id: Long
    val mark: String
    val licenseState: Int
    val relation: Int
    val load: BigDecimal
    val transportationCategory: String
    val transportationType: String
    /**
     * selected is the only mutable field, so it can be toggled on an existing instance, and it
     * survives parcelling as an int.
     */
    var selected = false

    /**
     * transportationIcon and selected have defaults. A caller using named arguments may omit them,
     * but a positional call must still supply transportationIcon first.
     */
    constructor(
        transportationIcon: String = "",
        id: Long,
        mark: String,
        licenseState: Int,
        relation: Int,
        load: BigDecimal,
        transportationCategory: String,
        transportationType: String,
        selected: Boolean = false
    ) {
        this.transportationIcon = transportationIcon
        this.id = id
        this.mark = mark
        this.licenseState = licenseState
        this.relation = relation
        this.load = load
        this.transportationCategory = transportationCategory
        this.transportationType = transportationType
        this.selected = selected
    }

    override fun toString(): String {
        return toJsonString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CarItem> = object : Parcelable.Creator<CarItem> {
            // Named arguments make the mapping explicit, but the read calls still run top to
            // bottom and must match the write order exactly.
            override fun createFromParcel(source: Parcel): CarItem = CarItem(
                transportationIcon = source.readString()!!,
                id = source.readLong(),
                mark = source.readString()!!,
                licenseState = source.readInt(),
                relation = source.readInt(),
                load = source.readSerializable() as BigDecimal,
                transportationCategory = source.readString()!!,
                transportationType = source.readString()!!,
                selected = source.readInt() != 0
            )

            override fun newArray(size: Int): Array<CarItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(transportationIcon)
        writeLong(id)
        writeString(mark)
        writeInt(licenseState)
        writeInt(relation)
        writeSerializable(load)
        writeString(transportationCategory)
        writeString(transportationType)
        // true is written as 1 and false as 0, and createFromParcel treats any nonzero value as
        // true.
        writeInt((if (selected) 1 else 0))
    }
}
