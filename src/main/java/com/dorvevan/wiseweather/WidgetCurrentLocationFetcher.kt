package com.dorvevan.wiseweather

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Provides a single fresh GPS fix for the home-screen widget, falling
 * back to the Fused provider's last known location when no fresh fix
 * arrives in time.
 */
object WidgetCurrentLocationFetcher {

  private const val TAG = "WidgetCurrentLocation"

  /** Time we'll wait for the OS to hand us a fresh fix (ms). */
  private const val FRESH_FIX_TIMEOUT_MS = 8_000L

  /** Maximum age of a `getCurrentLocation` result. */
  private const val MAX_CURRENT_LOCATION_AGE_MS = 2 * 60 * 1000L

  /** Maximum age of a `lastLocation` fallback. */
  private const val MAX_LAST_LOCATION_AGE_MS = 10 * 60 * 1000L

  /**
   * A fresh location fix returned to the widget update flow.
   */
  data class Fix(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val timestampSeconds: Long
  )

  /** Returns true when any location permission is granted. */
  fun hasLocationPermission(context: Context): Boolean {
    val fineGranted = context.checkSelfPermission(
      android.Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val coarseGranted = context.checkSelfPermission(
      android.Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    /**
     * Either permission alone is enough; coarse-only callers still get a fix.
     */
    return fineGranted || coarseGranted
  }

  /**
   * Asks the Fused Location Provider for a fresh fix.
   *
   * Returns the fix on success, or null when no usable location is
   * available (missing permission, timeout, no client, untrusted fix).
   */
  suspend fun fetchFreshLocation(context: Context): Fix? {
    if (!hasLocationPermission(context)) {
      Log.w(TAG, "⚠️ No location permission — skipping fresh GPS fetch")
      return null
    }

    val client = try {
      LocationServices.getFusedLocationProviderClient(context.applicationContext)
    } catch (e: Exception) {
      Log.e(TAG, "❌ Failed to obtain FusedLocationProviderClient: ${e.message}")
      return null
    }

    // Fine permission selects balanced accuracy and coarse-only selects low power, so the request
    // never asks for more accuracy than the granted permission allows.
    val priority = if (
      context.checkSelfPermission(
        android.Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      Priority.PRIORITY_BALANCED_POWER_ACCURACY
    } else {
      Priority.PRIORITY_LOW_POWER
    }

    // Both this timeout and setDurationMillis use 8,000 ms, so the wait is bounded on both sides;
    // a timeout yields null and sends the flow to the lastLocation fallback.
    val location = withTimeoutOrNull(FRESH_FIX_TIMEOUT_MS) {
      suspendCancellableCoroutine<Location?> { cont ->
        try {
          val request = CurrentLocationRequest.Builder()
            .setPriority(priority)
            // Allow the OS to return a cached fix up to 2 minutes old.
            .setMaxUpdateAgeMillis(MAX_CURRENT_LOCATION_AGE_MS)
            .setDurationMillis(FRESH_FIX_TIMEOUT_MS)
            .build()
          val task = client.getCurrentLocation(request, null)
          // The isActive checks stop a late callback, arriving after the timeout or after the
          // other listener, from resuming a continuation that has already finished.
          task.addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
          task.addOnFailureListener { err ->
            Log.w(TAG, "⚠️ getCurrentLocation failed: ${err.message}")
            if (cont.isActive) cont.resume(null)
          }
          cont.invokeOnCancellation {
            // Only touches the task; the pending request itself is not cancelled.
            try { task.toString() } catch (_: Exception) {}
          }
        } catch (e: SecurityException) {
          Log.w(TAG, "⚠️ SecurityException calling getCurrentLocation: ${e.message}")
          if (cont.isActive) cont.resume(null)
        } catch (e: Exception) {
          Log.e(TAG, "❌ getCurrentLocation threw: ${e.message}")
          if (cont.isActive) cont.resume(null)
        }
      }
    }

    // Fall back to lastLocation if getCurrentLocation returned nothing usable.
    val fallbackLocation = if (
      location == null ||
      !WidgetLocationTrust.isValidLocation(
        context = context,
        location = location,
        maxAgeMs = MAX_CURRENT_LOCATION_AGE_MS,
        requireAccuracy = true
      )
    ) {
      try {
        suspendCancellableCoroutine<Location?> { cont ->
          val task = client.lastLocation
          task.addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
          task.addOnFailureListener { err ->
            Log.w(TAG, "⚠️ lastLocation failed: ${err.message}")
            if (cont.isActive) cont.resume(null)
          }
        }
      } catch (e: Exception) {
        Log.w(TAG, "⚠️ lastLocation threw: ${e.message}")
        null
      }
    } else {
      null
    }

    // The fresh fix may be at most 120,000 ms old, while the fallback below may be up to 600,000
    // ms old; both must also meet the accuracy check.
    val validatedLocation = location
      ?.takeIf {
        WidgetLocationTrust.isValidLocation(
          context = context,
          location = it,
          maxAgeMs = MAX_CURRENT_LOCATION_AGE_MS,
          requireAccuracy = true
        )
      }

    val validatedFallback = fallbackLocation
      ?.let {
        val trusted = WidgetLocationTrust.isValidLocation(
          context = context,
          location = it,
          maxAgeMs = MAX_LAST_LOCATION_AGE_MS,
          requireAccuracy = true
        )
        if (!trusted) {
          Log.w(TAG, "⚠️ Discarding untrusted lastLocation")
        }
        if (trusted) it else null
      }

    // A valid fresh fix always wins over a valid fallback.
    val resolved = validatedLocation ?: validatedFallback
    if (resolved == null) {
      Log.w(TAG, "⚠️ No fresh or cached location available from Fused provider")
      return null
    }

    val placeName = WidgetLocationNameResolver.reverseGeocodeLocation(
      context,
      resolved.latitude,
      resolved.longitude
    )

    // The timestamp records when this fetch finished, not the location's own time, truncated to
    // seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000 s.
    val fix = Fix(
      latitude = resolved.latitude,
      longitude = resolved.longitude,
      name = placeName,
      timestampSeconds = System.currentTimeMillis() / 1000
    )

    // Persisting happens before returning, and a persist failure is only logged, so the caller
    // still gets the fix.
    persist(context, fix)
    Log.d(
      TAG,
      "📍 Fresh widget GPS: ${fix.latitude}, ${fix.longitude} (${fix.name})"
    )
    return fix
  }

  /**
   * Stores the fresh fix in the widget data under
   * "lastKnownCurrentLocation".
   */
  private fun persist(context: Context, fix: Fix) {
    try {
      val json = JSONObject().apply {
        put("latitude", fix.latitude)
        put("longitude", fix.longitude)
        put("timestamp", fix.timestampSeconds)
        put("name", fix.name)
      }
      WidgetDataModule.setWidgetData(
        context,
        "lastKnownCurrentLocation",
        json.toString(),
        false
      )
    } catch (e: Exception) {
      Log.w(TAG, "⚠️ Failed to persist fresh fix: ${e.message}")
    }
  }
}
