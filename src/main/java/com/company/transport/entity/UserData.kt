/*
 * Holds an immutable user record whose constructor properties @Parcelize writes to and reads from
 * a Parcel, so it can travel in an Intent or Bundle.
 */
package com.company.transport.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserData(
    val isPassword: Int,
    val licenseState: Int,
    val companyState: Int,
    val mobile: String,
    val headPortrait: String,
    val headPortraitUrl: String,
    val userId: Int,
    val username: String,
    val companyId: Int,
    val companyName: String,
    val transportState: Int,
    val orderReceivingState: Int,
    val transportAgreeState: Int
) : Parcelable {

    /**
     * Replaces the data-class toString, so logs show whatever toJsonString returns for this
     * object.
     */
    override fun toString(): String {
        return toJsonString(this)
    }

}
