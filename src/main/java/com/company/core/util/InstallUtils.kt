package com.company.core.util

import android.app.Activity
import com.company.transport.TransportApplication
import java.io.File

/** The installed app's version, and the installer for a downloaded update. */
object InstallUtils {
    val versionCode: Int
        get() = TransportApplication.instance.let {
            @Suppress("DEPRECATION")
            it.packageManager.getPackageInfo(it.packageName, 0).versionCode
        }

    fun installApp(activity: Activity, file: File?): Boolean = com.company.transport.util.installApp(activity, file)
}
