/*
 * Holds one published transport invitation: route addresses and coordinates, mileage, line and
 * expected prices with their types, car count, deposit and penalty, time window, team, avatar and
 * rating, plus two display fields, selected and unitName. It passes between Android components as
 * a Parcelable. writeToParcel writes 25 values in constructor order, and CREATOR rebuilds the
 * object by reading them back in exactly that order; the numbered comments in createFromParcel
 * track this. toString delegates to toJsonString.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

class TransportInvite(
    val tid: Long,
    val serialNumber: String,
    val loadAddressName: List<String>,
    val loadLatitudeLongitude: String,
    val unloadAddressName: List<String>,
    val unloadLatitudeLongitude: String,
    val mileage: BigDecimal,//里程公里
    val linePrice: BigDecimal,//线价
    val totalLinePrice: BigDecimal,//总线价
    val linePriceType: Int,//线价类型 1:趟
    val expectCost: BigDecimal,//预计支出
    val totalExpectCost: BigDecimal,//预计总支出
    val expectCostType: Int,//预计支出类型 1:趟
    val trainNumber: Int,//车数
    val bespokeCash: BigDecimal,//预定金(订金)
    val breakCash: BigDecimal,//违约金
    val transportStartTime: String,//调车时间
    val transportEndTime: String,//完成时间(格式 yyyy-MM-dd HH:mm)
    val label: String,//标签(1:整车 2:零担)
    val teamName: String,//发布方的车队的名字
    val teamCarNumber: Int,//发布方的车队的可运车量
    val userHeadPortrait: String,//订单发布人的头像
    val star: Double,//发布人的星级
    var selected: Boolean = false, //列表选中
    var unitName: String = "" //吨、趟、立方米 用于显示
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adding, removing or reordering a property needs the same change in createFromParcel. If the
     * reads shift by one slot, every later read takes the wrong type, for example a readInt
     * landing on a serialized BigDecimal.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(tid)
        out.writeString(serialNumber)
        out.writeStringList(loadAddressName)
        out.writeString(loadLatitudeLongitude)
        out.writeStringList(unloadAddressName)
        out.writeString(unloadLatitudeLongitude)
        // The BigDecimal amounts are Java-serialized, so each one needs a matching
        // readSerializable and cast on the read side.
        out.writeSerializable(mileage)
        out.writeSerializable(linePrice)
        out.writeSerializable(totalLinePrice)
        out.writeInt(linePriceType)
        out.writeSerializable(expectCost)
        out.writeSerializable(totalExpectCost)
        out.writeInt(expectCostType)
        out.writeInt(trainNumber)
        out.writeSerializable(bespokeCash)
        out.writeSerializable(breakCash)
        out.writeString(transportStartTime)
        out.writeString(transportEndTime)
        out.writeString(label)
        out.writeString(teamName)
        out.writeInt(teamCarNumber)
        out.writeString(userHeadPortrait)
        out.writeDouble(star)
        // selected is stored as 1 or 0 and decoded with readInt() != 0, so any nonzero value reads
        // as true.
        out.writeInt(if (selected) 1 else 0)
        // unitName is written even though it has a default, so a restored object keeps its display
        // unit and does not fall back to an empty string.
        out.writeString(unitName)
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransportInvite> =
            object : Parcelable.Creator<TransportInvite> {
                // Each readString()!! throws if its slot held null; this works only while the
                // write and read sides stay aligned.
                override fun createFromParcel(parcel: Parcel): TransportInvite {
                    return TransportInvite(
                        parcel.readLong(),//1
                        parcel.readString()!!,//2
                        parcel.createStringArrayList()!!,//3
                        parcel.readString()!!,//4
                        parcel.createStringArrayList()!!,//5
                        parcel.readString()!!,//6
                        parcel.readSerializable() as BigDecimal,//7
                        parcel.readSerializable() as BigDecimal,//8
                        parcel.readSerializable() as BigDecimal,//9
                        parcel.readInt(),//10
                        parcel.readSerializable() as BigDecimal,//11
                        parcel.readSerializable() as BigDecimal,//12
                        parcel.readInt(),//13
                        parcel.readInt(),//14
                        parcel.readSerializable() as BigDecimal,//15
                        parcel.readSerializable() as BigDecimal,//16
                        parcel.readString()!!,//17
                        parcel.readString()!!,//18
                        parcel.readString()!!,//19
                        parcel.readString()!!,//20
                        parcel.readInt(),//21
                        parcel.readString()!!,//22
                        parcel.readDouble(),//23
                        parcel.readInt() != 0, //24
                        parcel.readString()!!//25
                    )
                }

                // Parcelable.Creator requires this to build typed arrays; every entry starts as
                // null.
                override fun newArray(size: Int): Array<TransportInvite?> {
                    return arrayOfNulls(size)
                }
            }
    }

}
