/*
 * Describes a user: ids, mobile, name, a list of ZhiWu roles, avatar URL, employment state,
 * company id and relation (0 none, 1 friend, 2 blacklist). writeToParcel writes the scalars, then
 * a role count followed by each ZhiWu's own parcel data, then the remaining fields.
 * createFromParcel reads them back in that same order, and toString delegates to toJsonString.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 用户信息
 */
class User(
    val id: Long,
    val userId: Long,
    val mobile: String,
    val name: String,
    val roleVoList: List<ZhiWu>,
    val headPortraitURL: String,
    val state: String,//用来员工的就职状态 (员工才有的在就职)
    val companyId: String,// if company>0的时候才有企业信息
    var relation: Int//0:无关系  1:好友 2:黑名单
) : Parcelable {
    override fun toString(): String {
        return toJsonString(this)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeLong(userId)
        out.writeString(mobile)
        out.writeString(name)
        // The size prefix tells the reader how many ZhiWu blocks to consume. An empty list writes
        // 0 and reads back as an empty ArrayList.
        out.writeInt(roleVoList.size)
        roleVoList.forEach {
            it.writeToParcel(out, flags)
        }
        out.writeString(headPortraitURL)
        out.writeString(state)
        out.writeString(companyId)
        out.writeInt(relation)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                val id = parcel.readLong()
                val userId = parcel.readLong()
                val mobile = parcel.readString()
                val name = parcel.readString()
                val size = parcel.readInt()
                val list = ArrayList<ZhiWu>(size)
                repeat(size) {
                    list.add(ZhiWu.CREATOR.createFromParcel(parcel))
                }
                // The last four reads must stay after the role loop, matching the write order, or
                // they would read role data instead.
                return User(
                    id,
                    userId,
                    mobile,
                    name,
                    list,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
        }
    }

}
