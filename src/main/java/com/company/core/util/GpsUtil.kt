package com.company.core.util

import android.content.Context
import android.location.LocationManager

object GpsUtil {

    /** Whether location is on: the GPS or the network location provider is enabled. */
    fun isOPen(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gps || network
    }
}
