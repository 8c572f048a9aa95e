/*
 * Holds mutable user details; @Parcelize parcels every constructor property, including both lists.
 */
package com.company.transport.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class UserInfo(
    var gender: Int,
    var mobile: String,
    var firstName: String,
    var companyHeadPortrait: String,
    var roleVoList: List<ZhiWu>,
    var transportationUserCompAppVo: List<BindCar>
) : Parcelable {

    override fun toString(): String {
        return toJsonString(this)
    }

}
