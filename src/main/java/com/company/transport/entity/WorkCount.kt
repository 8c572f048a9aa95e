/*
 * Groups three mutable counters and parcels them for passing between Android components.
 */
package com.company.transport.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class WorkCount(
    var msgCount: Int,
    var transportCount: Int,
    var transportInviteCount: Int
) : Parcelable {

    /**
     * Routes printing through toJsonString instead of the default.
     */
    override fun toString(): String {
        return toJsonString(this)
    }

}
