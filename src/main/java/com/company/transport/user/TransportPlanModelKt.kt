/*
 * Returns the current month as "yyyy-MM" and gives the model its default searchTime.
 */
package com.company.transport.user

import android.os.Build

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * 获取当前年月
 */
internal fun getNow(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val formatter = SimpleDateFormat("yyyy-MM")
        val date = Date()
        formatter.format(date)
    } else {
        // Calendar.MONTH counts from zero, so 2 becomes "03" once one is added and the number is
        // padded.
        val calendar = Calendar.getInstance()
        "${calendar[Calendar.YEAR]}-${"%02d".format(calendar[Calendar.MONTH] + 1)}"
    }

}
