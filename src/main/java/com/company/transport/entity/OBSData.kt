/*
 * Holds the endpoint, access keys, bucket, folder path, upload file path and token needed for an
 * OBS upload, and passes them between Android components as a Parcelable that writes and reads
 * seven strings in one fixed order.
 */
package com.company.transport.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * OBS上传凭证
 */
data class OBSData (
    /** OBS服务地址 */
    val endpoint: String,
    /** OBS access id */
    val accessKeyId: String,
    /** OBS access secret */
    val accessKeySecret: String,
    /** OBS bucket名称 */
    val bucketName: String,
    /**
     * 用于存储的OBS bucket内文件夹路径
     * bucket并无真实目录结构, "/"只是对文件名称的拆分，方便逻辑处理
     */
    val imagePath: String,
    /** 上传文件名称 */
    var uploadFilePath: String,
    /** 信息校验 */
    val securityToken: String
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return toJsonString(this)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(endpoint)
        out.writeString(accessKeyId)
        out.writeString(accessKeySecret)
        out.writeString(bucketName)
        out.writeString(imagePath)
        // uploadFilePath is the only var, so the parcel carries whatever value it holds at write
        // time; as a data class property it also feeds equals and hashCode, which change when it
        // is reassigned.
        out.writeString(uploadFilePath)
        out.writeString(securityToken)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OBSData> = object : Parcelable.Creator<OBSData> {
            override fun createFromParcel(parcel: Parcel): OBSData {
                return OBSData(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<OBSData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
