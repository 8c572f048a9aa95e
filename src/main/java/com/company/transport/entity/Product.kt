/*
 * Holds one freight listing and lets Android move it between components through a Parcel.
 * writeToParcel writes every constructor property in declaration order, and
 * CREATOR.createFromParcel reads them back in the same order, passing them to the constructor by
 * position. The two sequences must stay aligned. Adding, removing or reordering a property needs
 * the same change in the constructor, the writer and the reader, or later reads shift onto the
 * wrong type. The var fields showSelect and selected hold list-selection state, and bespokeCash is
 * also mutable; all three travel through the Parcel like the others.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

/**
 * Parameter order is significant because createFromParcel calls this constructor positionally,
 * with no named arguments. Defaults only apply to direct construction; a parcelled copy always
 * supplies every value.
 */
class Product(
    val serialNumber: String,
    val offeredNum: Int = 0,//已抢熟知
    val orderStatusCode: String = "",
    val orderStatus: String = "",
    val psn: String,
    val issueName: String = "",
    val issueStar: BigDecimal = BigDecimal(0),
    val issueHeadPortrait: String = "",
    val totalProductNum: BigDecimal,
    val totalTrainNum: Int,
    val remainProductNum: BigDecimal = BigDecimal(0),
    val remainTrainNum: Int = 0,
    val productTypeName: String = "",
    val productNameName: String = "",
    val loadAddressName: List<String>,
    val unloadAddressName: List<String>,
    val mileage: BigDecimal,
    val linePrice: BigDecimal,
    val expectCost: BigDecimal,
    val yuanDun: BigDecimal,
    val dateBack: Long = 0,
    val startTime: String = "",
    val endTime: String = "",

    //货源类型标志位
    val transportType: Int = 0,

    val loadFullAddress: String = "",//装货地全路径
    val unloadFullAddress: String = "",//卸货地全路径

    val transferPrice:BigDecimal = BigDecimal(0),//转单价格
    val transportStartTime:String="",
    val transportEndTime:String="",

    var showSelect: Boolean = false,//是否显示多选框
    var selected: Boolean = false,//是否已经被选中

    //产品单位
    val unit: Int = 1,//单位值
    val unitName: String = "",//单位名字

    val issueWay:Int = 0,//发货方式

    //转单数据保留
    var bespokeCash: BigDecimal = BigDecimal(0)


) : Parcelable {

    /**
     * The text form comes from toJsonString instead of the default class-and-hash string.
     */
    override fun toString(): String {
        return this.toJsonString()
    }

    /**
     * Each write here pairs with the read at the same position in createFromParcel. BigDecimal
     * values use writeSerializable, lists use writeStringList, and Booleans are written as ints.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialNumber)
        parcel.writeInt(offeredNum)
        parcel.writeString(orderStatusCode)
        parcel.writeString(orderStatus)
        parcel.writeString(psn)
        parcel.writeString(issueName)
        parcel.writeSerializable(issueStar)
        parcel.writeString(issueHeadPortrait)
        parcel.writeSerializable(totalProductNum)
        parcel.writeInt(totalTrainNum)
        parcel.writeSerializable(remainProductNum)
        parcel.writeInt(remainTrainNum)
        parcel.writeString(productTypeName)
        parcel.writeString(productNameName)
        parcel.writeStringList(loadAddressName)
        parcel.writeStringList(unloadAddressName)
        parcel.writeSerializable(mileage)
        parcel.writeSerializable(linePrice)
        parcel.writeSerializable(expectCost)
        parcel.writeSerializable(yuanDun)
        parcel.writeLong(dateBack)
        parcel.writeString(startTime)
        parcel.writeString(endTime)
        parcel.writeInt(transportType)
        parcel.writeString(loadFullAddress)
        parcel.writeString(unloadFullAddress)
        parcel.writeSerializable(transferPrice)
        parcel.writeString(transportStartTime)
        parcel.writeString(transportEndTime)
        // Booleans become 1 or 0; the reader turns them back with != 0, so true → 1 → true.
        parcel.writeInt(if (showSelect) 1 else 0)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeInt(unit)
        parcel.writeString(unitName)
        parcel.writeInt(issueWay)
        // bespokeCash is last, so it must also stay the last constructor argument read back.
        parcel.writeSerializable(bespokeCash)
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit the static CREATOR field that the Parcelable
     * mechanism looks up on the class.
     */
    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            // Values are read strictly in write order. Strings are asserted non-null with !!, and
            // serializables are cast to BigDecimal, so a mismatched order fails here at runtime.
            return Product(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readString()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readInt(),
                parcel.readSerializable() as BigDecimal,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readSerializable() as BigDecimal
            )
        }

        /**
         * Creates an array of the requested size for Parcel array reads; its slots stay null until
         * filled.
         */
        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
