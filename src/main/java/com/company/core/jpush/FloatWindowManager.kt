package com.company.core.jpush

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The push banner is an overlay window: this checks the overlay permission and, when it is
 * missing, opens the system screen that grants it.
 */
class FloatWindowManager private constructor() {

    /** True when overlays may be shown now; otherwise asks for the permission and returns false. */
    fun applyOrShowFloatWindow(context: Context?): Boolean {
        if (context == null) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return false
    }

    companion object {
        private val instance = FloatWindowManager()

        @JvmStatic
        fun getInstance(): FloatWindowManager = instance
    }
}
