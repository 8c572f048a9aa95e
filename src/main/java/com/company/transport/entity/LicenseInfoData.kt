/*
 * Holds one license record with comma-separated photo ids and URLs and a review status, passed
 * between Android components as a Parcelable and printed through toJsonString.
 */
package com.company.transport.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize builds the Parcel writing and reading from the constructor properties only.
 */
@Parcelize
class LicenseInfoData(
    val id: Long = 0L,
    val licenseType: String = "",       //证件类型
    val licenseName: String = "",       //证件名称
    val photos: String = "",            //照片id 多张:1,2,3
    val photosURL: String = "",         //照片地址 多张用逗号分隔
    val photosUrl: String = "",         //照片地址 多张用逗号分隔
    val status: Int = -1,               //审核状态：0待审核、1通过、2未通过/驳回
    val comment: String = "",           //备注/驳回原因
) : Parcelable {

    override fun toString(): String {
        return toJsonString(this)
    }
}
