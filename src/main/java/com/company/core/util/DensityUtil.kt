package com.company.core.util

import android.content.Context

/** dp to px with the density of the screen it was last initialised with. */
object DensityUtil {
    private var density = 1f

    @JvmStatic
    fun init(context: Context) {
        density = context.resources.displayMetrics.density
    }

    @JvmStatic
    fun dp2px(value: Float): Int = (value * density + 0.5f).toInt()
}
