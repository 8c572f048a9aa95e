package com.company.transport.util

import com.company.common.helper.ActivityHelper

object ActivityUtil {
    /** Finishes every open activity. */
    fun closeAllActivity() = ActivityHelper.closeAllActivity()
}
