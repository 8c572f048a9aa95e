/*
 * Holds one cargo-source listing and flattens it into an Android Parcel with the same positional
 * scheme as SourceInvite. writeToParcel writes the eighteen constructor vals in declaration order,
 * then showSelect and selected as 1/0 ints. CREATOR.createFromParcel reads the values back in
 * exactly that order into the constructor.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

/**
 * 货源信息实体
 * @param serialNumber 序列号
 * @param issueName 发布人昵称
 * @param issueStar 发布人星级
 * @param issueHeadPortrait 发布人头像
 * @param agentType 代管类型
 * @param transportationCategory 货类
 * @param transportationType 货种
 * @param transportStartTime 服务开始时间
 * @param transportEndTime 服务结束时间
 * @param tlId 序号ID
 * @param loadAddressName 起站地址简称
 * @param unloadAddressName 到站地址简称
 * @param mileage 公里数
 * @param yuanChe 元/车价格
 * @param yuanDun 元/吨价格
 * @param expectCost 预计运费
 * @param number 数量
 * @param dateBack 返回时间
 */
class Transport(
    val serialNumber: String,
    val issueName: String,
    val issueStar: BigDecimal,
    val issueHeadPortrait: String,
    val agentType: Int,
    val transportationCategory: String,
    val transportationType: String,
    val transportStartTime: String,
    val transportEndTime: String,
    val tlId: Long,
    val loadAddressName: List<String>,
    val unloadAddressName: List<String>,
    val mileage: BigDecimal,
    val yuanChe: BigDecimal,
    val yuanDun: BigDecimal,
    val expectCost: BigDecimal,
    val number: Int,
    val dateBack: Long,

    var showSelect: Boolean = false,
    var selected: Boolean = false

) : Parcelable {

    /**
     * Returns toJsonString()'s output instead of the default class name and hash.
     */
    override fun toString(): String {
        return toJsonString()
    }

    /**
     * Zero declares that no file descriptors are among the written values.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each line's position must match the constructor argument read at the same position in
     * createFromParcel; there are no tags to realign a mismatch. flags is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialNumber)
        parcel.writeString(issueName)
        // Unlike SourceInvite's Int star, issueStar is a BigDecimal, so it goes through
        // serialization.
        parcel.writeSerializable(issueStar)
        parcel.writeString(issueHeadPortrait)
        parcel.writeInt(agentType)
        parcel.writeString(transportationCategory)
        parcel.writeString(transportationType)
        parcel.writeString(transportStartTime)
        parcel.writeString(transportEndTime)
        parcel.writeLong(tlId)
        parcel.writeStringList(loadAddressName)
        parcel.writeStringList(unloadAddressName)
        // These four amounts are written in the order mileage, yuanChe, yuanDun, expectCost. A
        // mismatched order on reading would not fail, because all four are BigDecimal; it would
        // silently swap prices.
        parcel.writeSerializable(mileage)
        parcel.writeSerializable(yuanChe)
        parcel.writeSerializable(yuanDun)
        parcel.writeSerializable(expectCost)
        parcel.writeInt(number)
        parcel.writeLong(dateBack)
        // showSelect must stay before selected, since both are bare ints and are read back with !=
        // 0 by position.
        parcel.writeInt(if (showSelect) 1 else 0)
        parcel.writeInt(if (selected) 1 else 0)
    }

    /**
     * Exposed to the framework as the static CREATOR field required for Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<Transport> {
        override fun createFromParcel(parcel: Parcel): Transport {
            // Each !! and BigDecimal cast throws if a null or mismatched value is read, for
            // instance after a change to the write order.
            return Transport(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.createStringArrayList()!!,
                parcel.createStringArrayList()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readInt(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        /**
         * Used by Parcel to allocate arrays of this type; the elements stay null until filled.
         */
        override fun newArray(size: Int): Array<Transport?> {
            return arrayOfNulls(size)
        }
    }
}
