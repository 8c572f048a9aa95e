package com.company.transport.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * True only in the process named exactly after the package; a secondary process carries a suffix
 * such as ":remote".
 */
fun isMainProcess(context: Context) = context.packageName == currentProcessName(context)

/**
 * Name of the process this code runs in, or an empty string if it is not listed.
 */
private fun currentProcessName(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in am.runningAppProcesses) if (process.pid == Process.myPid()) return process.processName
        return ""
    }
