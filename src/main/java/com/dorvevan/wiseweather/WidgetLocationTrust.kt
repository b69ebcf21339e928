package com.dorvevan.wiseweather

import android.content.Context
import android.location.Location
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shared checks deciding whether a location may drive a widget: usable coordinates, a fresh and
 * accurate device fix, and plausibility against the last good fix.
 */
object WidgetLocationTrust {

    private const val TAG = "WidgetLocationTrust"

    /** widget_shared_prefs key holding the last fix that passed [isValidLocation]. */
    private const val KEY_LAST_GOOD_LOCATION = "widgetLastGoodLocation"

    /** A fix less accurate than this (meters) is not trusted when accuracy is required. */
    private const val MAX_ACCURACY_METERS = 5_000f

    /** Fastest believable travel between two fixes (m/s), roughly an airliner. */
    private const val MAX_TRAVEL_SPEED_MPS = 300.0

    /** Movement always allowed regardless of elapsed time (m), covering coarse-fix jitter. */
    private const val JUMP_SLACK_METERS = 50_000.0

    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /**
     * Finite, in range and not (0, 0): org.json's optDouble(…, 0.0) gives 0.0 for a missing
     * coordinate, so (0, 0) stands for "no location".
     */
    fun isUsableCoordinate(latitude: Double, longitude: Double): Boolean {
        if (!latitude.isFinite() || !longitude.isFinite()) return false
        if (latitude < -90.0 || latitude > 90.0) return false
        if (longitude < -180.0 || longitude > 180.0) return false
        return !(latitude == 0.0 && longitude == 0.0)
    }

    /**
     * True when no last good fix is stored, or when reaching (latitude, longitude) from it in the
     * time since it was taken needs no faster travel than [MAX_TRAVEL_SPEED_MPS].
     */
    fun isPlausibleAgainstLastGood(context: Context, latitude: Double, longitude: Double): Boolean {
        val lastGood = try {
            WidgetDataModule.getSharedPreferences(context).getString(KEY_LAST_GOOD_LOCATION, null)
                ?.let { JSONObject(it) }
        } catch (e: Exception) {
            null
        } ?: return true

        val goodLat = lastGood.optDouble("latitude")
        val goodLon = lastGood.optDouble("longitude")
        if (!isUsableCoordinate(goodLat, goodLon)) return true

        val elapsedSeconds = ((System.currentTimeMillis() - lastGood.optLong("timestampMs", 0L)) / 1000.0)
            .coerceAtLeast(0.0)
        val distance = distanceMeters(goodLat, goodLon, latitude, longitude)
        val plausible = distance <= JUMP_SLACK_METERS + MAX_TRAVEL_SPEED_MPS * elapsedSeconds
        if (!plausible) {
            Log.w(TAG, "⚠️ Implausible jump of ${distance.toInt()}m in ${elapsedSeconds.toInt()}s from last good fix")
        }
        return plausible
    }

    /**
     * A device fix is valid when its coordinates are usable, it is at most [maxAgeMs] old, it is
     * accurate enough (when [requireAccuracy]) and plausible against the last good fix. A valid fix
     * becomes the new last good fix.
     */
    fun isValidLocation(
        context: Context,
        location: Location,
        maxAgeMs: Long,
        requireAccuracy: Boolean,
    ): Boolean {
        if (!isUsableCoordinate(location.latitude, location.longitude)) return false

        val ageMs = if (location.elapsedRealtimeNanos > 0L) {
            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
        } else {
            System.currentTimeMillis() - location.time
        }
        if (ageMs > maxAgeMs) {
            Log.w(TAG, "⚠️ Location too old (${ageMs}ms > ${maxAgeMs}ms)")
            return false
        }

        if (requireAccuracy && (!location.hasAccuracy() || location.accuracy > MAX_ACCURACY_METERS)) {
            Log.w(TAG, "⚠️ Location accuracy unusable (${if (location.hasAccuracy()) location.accuracy else "none"})")
            return false
        }

        if (!isPlausibleAgainstLastGood(context, location.latitude, location.longitude)) return false

        try {
            val json = JSONObject().apply {
                put("latitude", location.latitude)
                put("longitude", location.longitude)
                put("timestampMs", System.currentTimeMillis())
            }
            WidgetDataModule.getSharedPreferences(context).edit()
                .putString(KEY_LAST_GOOD_LOCATION, json.toString())
                .apply()
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Failed to record last good location: ${e.message}")
        }
        return true
    }

    /**
     * Reads the location JSON stored under [key] in the widget data. Returns null when it is
     * missing or unparseable, when [maxAgeSeconds] is given and its "timestamp" (epoch seconds) is
     * missing or older than that, or when coordinates it carries are unusable. With
     * [requireCoordinates] the coordinates must be present and plausible against the last good fix.
     */
    fun loadTrustedLocationJson(
        context: Context,
        key: String,
        maxAgeSeconds: Double? = null,
        requireCoordinates: Boolean = false,
    ): JSONObject? {
        val json = try {
            WidgetDataModule.getWidgetData(context, key)?.let { JSONObject(it) }
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Failed to parse $key: ${e.message}")
            null
        } ?: return null

        if (maxAgeSeconds != null) {
            val timestamp = json.optDouble("timestamp", 0.0)
            val ageSeconds = if (timestamp > 0.0) System.currentTimeMillis() / 1000.0 - timestamp else Double.MAX_VALUE
            if (ageSeconds > maxAgeSeconds) {
                Log.w(TAG, "⚠️ $key is stale (age=${ageSeconds.toLong()}s)")
                return null
            }
        }

        val hasCoordinates = json.has("latitude") && json.has("longitude")
        if (requireCoordinates && !hasCoordinates) return null
        if (hasCoordinates) {
            val latitude = json.optDouble("latitude")
            val longitude = json.optDouble("longitude")
            if (!isUsableCoordinate(latitude, longitude)) return null
            if (requireCoordinates && !isPlausibleAgainstLastGood(context, latitude, longitude)) return null
        }
        return json
    }

    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }
}
