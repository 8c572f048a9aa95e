/*
 * Holds one driver cargo-source invitation and passes it between Android components as a Parcel.
 * writeToParcel writes all 31 constructor properties in constructor order, ending with the mutable
 * selected and unitName. CREATOR.createFromParcel reads them back in that same order and passes
 * them by position, so the two lists must always be edited together. Money, distance and ton
 * amounts are BigDecimal and travel as Java-serialized objects.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

/**
 * 司机货源邀约
 * @param serialNumber 流水号
 * @param psn 用户PSN
 * @param teamName 车主队名
 * @param userHeadPortrait 车主用户头像URL
 * @param star 星级
 * @param timeDown 时间倒计时
 * @param loadAddressName 起站地址简称
 * @param loadLatitudeLongitude 起站地址经纬度
 * @param loadFullAddress 起站地址全称
 * @param unloadAddressName 到站地址简称
 * @param unloadFullAddress 到站地址全称
 * @param unloadLatitudeLongitude 到站地址经纬度
 * @param mileage 公里数
 * @param expectCost 预计运费
 * @param linePrice 线路价格
 * @param bespokeCash 司机自定义运费价格
 * @param breakCash 剩余货款
 * @param loadCost 入场费
 * @param unloadCost 离场费
 * @param fixedDeduction 固定扣款
 * @param increaseTonsDeduction 多吨扣款
 * @param increaseTonsNoDeductionTon 多吨免赔吨
 * @param loseTonsDeduction 少吨扣款
 * @param loseTonsNoDeductionTon 少吨免赔吨
 * @param transportStartTime 服务开始时间
 * @param transportEndTime 服务结束时间
 * @param productTypeName 货名
 * @param carNumber 车牌号
 * @param remark 备注信息
 * @param unitName 计量单位
 */
class SourceInvite(
    val serialNumber: String,
    val psn: String,
    val teamName: String,
    val userHeadPortrait: String,
    val star: Int,
    val timeDown: Long,
    val loadAddressName: List<String>,
    val loadLatitudeLongitude: String,
    val loadFullAddress: String,
    val unloadAddressName: List<String>,
    val unloadFullAddress: String,
    val unloadLatitudeLongitude: String,
    val mileage: BigDecimal,
    val expectCost: BigDecimal,
    val linePrice: BigDecimal,
    val bespokeCash: BigDecimal,
    val breakCash: BigDecimal,
    val loadCost: BigDecimal = BigDecimal(0),
    val unloadCost: BigDecimal,
    val fixedDeduction: BigDecimal,
    val increaseTonsDeduction: BigDecimal,
    val increaseTonsNoDeductionTon: BigDecimal,
    val loseTonsDeduction: BigDecimal,
    val loseTonsNoDeductionTon: BigDecimal,
    val transportStartTime: String,
    val transportEndTime: String,
    val productTypeName: String,
    val carNumber: String,
    val remark: String,

    var selected: Boolean = false,
    var unitName: String = ""
): Parcelable {

    /**
     * The result is whatever toJsonString() produces, so logs and string templates show that form
     * instead of the default class name and hash.
     */
    override fun toString(): String {
        return toJsonString()
    }

    /**
     * Zero means the flattened data contains no file descriptors, that is,
     * CONTENTS_FILE_DESCRIPTOR is not set.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * No field names or tags are written, only values in sequence. Inserting, removing or
     * reordering one line here without the same change in createFromParcel shifts every later
     * value, which usually fails as a null or cast error on reading. flags is not used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serialNumber)
        parcel.writeString(psn)
        parcel.writeString(teamName)
        parcel.writeString(userHeadPortrait)
        parcel.writeInt(star)
        parcel.writeLong(timeDown)
        // Lists are written length-prefixed and rebuilt as ArrayList by createStringArrayList.
        parcel.writeStringList(loadAddressName)
        parcel.writeString(loadLatitudeLongitude)
        parcel.writeString(loadFullAddress)
        parcel.writeStringList(unloadAddressName)
        parcel.writeString(unloadFullAddress)
        parcel.writeString(unloadLatitudeLongitude)
        // Parcel has no BigDecimal writer, so the twelve amounts from here on are serialized,
        // which keeps the scale (12.50 stays 12.50). Because all twelve have the same type,
        // swapping two of them here but not in the reader raises no error; it silently exchanges
        // the values.
        parcel.writeSerializable(mileage)
        parcel.writeSerializable(expectCost)
        parcel.writeSerializable(linePrice)
        parcel.writeSerializable(bespokeCash)
        parcel.writeSerializable(breakCash)
        // loadCost's default of zero never applies when reading, because the sixth BigDecimal read
        // is passed to it explicitly.
        parcel.writeSerializable(loadCost)
        parcel.writeSerializable(unloadCost)
        parcel.writeSerializable(fixedDeduction)
        parcel.writeSerializable(increaseTonsDeduction)
        parcel.writeSerializable(increaseTonsNoDeductionTon)
        parcel.writeSerializable(loseTonsDeduction)
        parcel.writeSerializable(loseTonsNoDeductionTon)
        parcel.writeString(transportStartTime)
        parcel.writeString(transportEndTime)
        parcel.writeString(productTypeName)
        parcel.writeString(carNumber)
        parcel.writeString(remark)
        // Stored as an int, 1 for true and 0 for false.
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(unitName)
    }

    /**
     * The framework finds the factory through a static field named CREATOR, which this named
     * companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<SourceInvite> {
        override fun createFromParcel(parcel: Parcel): SourceInvite {
            // The !! operators throw if a string or list reads as null, and "as BigDecimal" throws
            // on a null or other type. The final int becomes selected, where any nonzero value
            // means true.
            return SourceInvite(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readLong(),
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArrayList()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readSerializable() as BigDecimal,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!
            )
        }

        /**
         * Parcel calls this to allocate a typed array when reading arrays of this class; the slots
         * start as null and are filled afterwards.
         */
        override fun newArray(size: Int): Array<SourceInvite?> {
            return arrayOfNulls(size)
        }
    }


}
