/*
 * Writes error-level log lines, all under one fixed tag.
 */
package com.company.transport.util

import android.util.Log

object LogUtils {
    private const val TAG = "transport"

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
