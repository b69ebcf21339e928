/*
 * Reads the device's cached last location and returns it as a latitude/longitude pair, or null. It
 * first checks that either fine or coarse location permission is granted. It then asks the GPS
 * provider and falls back to the network provider, and any exception also yields null. No new fix
 * is requested, so the result can be stale.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log

/**
 * Returns the last known device location (GPS first, then network) as latitude/longitude,
 * or null when permission is missing, no fix is available or an error occurs.
 */
private fun getCurrentLocation(context: Context): Pair<Double, Double>? {
    return try {
        // It returns early only when both permissions are missing; either one alone lets the
        // lookup go ahead.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("WidgetUpdateWorker", "⚠️ Location permission not granted")
            return null
        }

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is consulted only when GPS has no cached location.
        val location: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        if (location != null) {
            Log.d("WidgetUpdateWorker", "📍 Current location: ${location.latitude}, ${location.longitude}")
            Pair(location.latitude, location.longitude)
        } else {
            Log.w("WidgetUpdateWorker", "⚠️ No last known location available")
            null
        }
    } catch (e: Exception) {
        // This catch also covers SecurityException from getLastKnownLocation, so callers only ever
        // see null.
        Log.e("WidgetUpdateWorker", "❌ Error getting current location: ${e.message}")
        null
    }
}
