package com.company.core.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtil {
    const val REQUEST_CODE = 1001

    /**
     * True when every permission is granted. Otherwise asks for the missing ones and returns false;
     * the answer reaches the activity's onRequestPermissionsResult.
     */
    fun check(activity: Activity?, vararg permissions: String): Boolean {
        if (activity == null) return false
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        return false
    }
}
