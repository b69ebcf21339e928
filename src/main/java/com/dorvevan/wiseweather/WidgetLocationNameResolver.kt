package com.dorvevan.wiseweather

import android.content.Context
import android.location.Geocoder
import android.util.Log
import java.util.Locale

/**
 * Turns widget coordinates into a place name ("City, ST") with Android's Geocoder.
 */
object WidgetLocationNameResolver {

    private const val TAG = "WidgetLocationName"
    private const val GENERIC_NAME = "Current Location"

    /** The place name for the coordinates, or "Current Location" when none can be resolved. */
    fun reverseGeocodeLocation(context: Context, latitude: Double, longitude: Double): String {
        return reverseGeocodePlaceName(context, latitude, longitude, GENERIC_NAME)
    }

    /** The place name for the coordinates, or [fallback] when none can be resolved. */
    @Suppress("DEPRECATION")
    fun reverseGeocodePlaceName(
        context: Context,
        latitude: Double,
        longitude: Double,
        fallback: String,
    ): String {
        if (!WidgetLocationTrust.isUsableCoordinate(latitude, longitude)) return fallback
        return try {
            if (!Geocoder.isPresent()) return fallback
            val address = Geocoder(context, Locale.getDefault())
                .getFromLocation(latitude, longitude, 1)
                ?.firstOrNull()
                ?: return fallback
            val place = listOf(address.locality, address.subAdminArea, address.subLocality)
                .firstOrNull { !it.isNullOrBlank() }
                ?.trim()
                .orEmpty()
            val region = WidgetCanadaLocation.formatSearchRegionLabel(
                address.adminArea.orEmpty(),
                address.countryCode.orEmpty(),
            )
            listOf(place, region).filter { it.isNotBlank() }.joinToString(", ").ifBlank { fallback }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Reverse geocode failed for $latitude,$longitude: ${e.message}")
            fallback
        }
    }
}
