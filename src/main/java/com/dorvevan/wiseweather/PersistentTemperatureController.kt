/*
 * Keeps an ongoing status-bar notification that shows the current temperature, refreshed by
 * WorkManager jobs that call refresh. Each refresh checks the enabled flag and the notification
 * permission. resolveReading then tries, in order, a recent cached reading, a recent home-screen
 * widget snapshot, a network fetch for a resolved location, and finally an older cache. Readings
 * are stored as JSON under one key in two stores, and a failure counter in this object's own
 * preferences decides when the last reading gives way to a needs-location notice. Notifications
 * get a bitmap icon of the number and are handed to PersistentTemperatureService; disabling
 * cancels both work requests and stops that service.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.location.LocationManager
import android.os.Build
import android.util.Log

import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetReceiver
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind
import com.google.gson.Gson

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * All lasting state lives in SharedPreferences and the widget data store, not in fields, so any
 * entry point works from a fresh process given only a Context.
 */
object PersistentTemperatureController {
    private const val TAG = "PersistentTemp"
    /**
     * Public, so code outside this object can refer to the same notification.
     */
    const val NOTIFICATION_ID = 7301
    /**
     * The system fixes a channel's settings once it is created, so the importance, sound and badge
     * choices in ensureChannel only take effect on a device that has no channel with this id yet.
     */
    private const val CHANNEL_ID = "persistent_temperature_status_v2"
    /**
     * notify deletes this channel on every call on API 26+, so only CHANNEL_ID remains.
     */
    private const val LEGACY_CHANNEL_ID = "persistent_temperature"
    private const val PREFS_NAME = "persistent_temperature_prefs"
    private const val KEY_ENABLED = "enabled"
    /**
     * Counts refreshes in a row that produced no reading; setEnabled and every successful reading
     * set it back to 0.
     */
    private const val KEY_FAILURE_COUNT = "consecutive_failures"
    /**
     * Unique names keep at most one periodic and one immediate request queued; cancel uses the
     * same two names.
     */
    private const val UNIQUE_PERIODIC_WORK = "persistent_temperature_refresh"
    private const val UNIQUE_IMMEDIATE_WORK = "persistent_temperature_refresh_now"
    /**
     * Input-data key under which triggerImmediateRefresh passes its force flag to
     * PersistentTemperatureWorker.
     */
    internal const val KEY_FORCE_REFRESH = "forceRefresh"
    /**
     * Key for the JSON of a PersistentTemperatureReading, which saveCachedReading writes to both
     * WidgetDataModule stores.
     */
    private const val CACHE_KEY = "persistentTemperatureReading"
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; resolveReading falls back to a cached reading up to this
     * old when it has no location or the fetch fails.
     */
    private const val STALE_CACHE_MS = 2 * 60 * 60 * 1000L
    // Cached readings younger than this are reused without a network refresh.
    private const val FRESH_CACHE_MS = 15 * 60 * 1000L
    // Oldest cached reading still shown while refreshes keep failing.
    private const val DISPLAY_FALLBACK_CACHE_MS = 12 * 60 * 60 * 1000L
    // Ignore minor GPS noise, but replace readings after a real move.
    private const val LOCATION_STALE_DISTANCE_MI = 2.0
    // Consecutive failures tolerated before showing the needs-location notice.
    private const val MAX_FAILURES_BEFORE_NOTICE = 3
    /**
     * Sent as the User-Agent header, and only by fetchMapClick.
     */
    private const val USER_AGENT = "(EverythingWeather, contact@weather.example)"

    /**
     * Coordinates plus a display name that has already passed through persistentPlaceName.
     */
    data class ResolvedLocation(
        val latitude: Double,
        val longitude: Double,
        val name: String
    )

    /**
     * One instance serves both directions of cache serialization.
     */
    private val gson = Gson()

    /**
     * Defaults to false when never set, so every entry point that checks it does nothing until
     * setEnabled(true).
     */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * The failure count is reset on both paths, so a re-enabled feature again tolerates two
     * failures before the notice.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_FAILURE_COUNT, 0)
            .apply()
        if (enabled) {
            PersistentTemperatureService.prepareForDisplay()
            ensureScheduled(context, "enabled")
        } else {
            // cancel also stops the service, so disabling removes the notification at once.
            cancel(context)
        }
    }

    /**
     * Returns true only when resolveReading produced a reading that was shown; that reading may
     * itself come from cache. A cached fallback or the notice returns false.
     */
    suspend fun refresh(context: Context, force: Boolean = false): Boolean {
        val appContext = context.applicationContext

        if (!isEnabled(appContext)) {
            cancelNotification(appContext)
            return false
        }

        // Turning the feature off through setEnabled also cancels the work, so periodic runs stop
        // rather than failing on every period.
        if (!canPostNotifications(appContext)) {
            Log.w(TAG, "Notification permission not granted; disabling persistent temperature")
            setEnabled(appContext, false)
            return false
        }

        ensureChannel(appContext)
        val reading = resolveReading(appContext, force)
        if (reading != null) {
            resetFailureCount(appContext)
            // resolveReading suspends during location and network calls, so the user may have
            // disabled the feature meanwhile; this recheck stops a cancelled notification from
            // being posted again.
            if (!isEnabled(appContext)) {
                cancelNotification(appContext)
                return false
            }
            showTemperatureNotification(appContext, reading)
            return true
        }

        // The count is bumped before the enabled check so it stays accurate even when the result
        // is thrown away.
        val failures = incrementFailureCount(appContext)
        if (!isEnabled(appContext)) {
            cancelNotification(appContext)
            return false
        }

        // This fallback accepts readings up to 12 hours old, longer than the 2-hour limit used
        // inside resolveReading.
        val cached = loadCachedReading(appContext, DISPLAY_FALLBACK_CACHE_MS)
        // Example: with a 5-hour-old cache, failures 1 and 2 keep showing it and the third shows
        // the notice; with no cache within 12 hours, the first failure already shows the notice.
        if (cached != null && failures < MAX_FAILURES_BEFORE_NOTICE) {
            Log.d(TAG, "Refresh failed (attempt $failures); keeping last reading")
            showTemperatureNotification(appContext, cached)
            return false
        }

        Log.w(TAG, "Refresh failed $failures times with no usable cache; showing needs-location notice")
        showNeedsLocationNotification(appContext)
        return false
    }

    private fun failureCount(context: Context): Int =
        prefs(context).getInt(KEY_FAILURE_COUNT, 0)

    private fun incrementFailureCount(context: Context): Int {
        val next = failureCount(context) + 1
        // apply() writes to disk later but updates the in-memory preferences at once, so the next
        // failureCount call in this process sees the new value.
        prefs(context).edit().putInt(KEY_FAILURE_COUNT, next).apply()
        return next
    }

    private fun resetFailureCount(context: Context) {
        // Skips a write on the usual success path when the count is already zero.
        if (failureCount(context) == 0) return
        prefs(context).edit().putInt(KEY_FAILURE_COUNT, 0).apply()
    }

    /**
     * reason is only used in the log line.
     */
    fun ensureScheduled(context: Context, reason: String? = null) {
        if (!isEnabled(context)) return
        // 15 minutes is WorkManager's minimum periodic interval; the 5-minute flex lets each run
        // happen in the last 5 minutes of its period.
        val request = PeriodicWorkRequest.Builder(
            PersistentTemperatureWorker::class.java,
            15, TimeUnit.MINUTES,
            5, TimeUnit.MINUTES
        ).build()
        // UPDATE keeps an already-queued request and its timing while updating its spec, so
        // repeated calls don't restart the period.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        Log.d(TAG, "Scheduled persistent temperature refresh. reason=$reason")
    }

    fun triggerImmediateRefresh(
        context: Context,
        reason: String? = null,
        force: Boolean = false
    ) {
        if (!isEnabled(context)) return
        val request = OneTimeWorkRequest.Builder(PersistentTemperatureWorker::class.java)
            .setInputData(Data.Builder().putBoolean(KEY_FORCE_REFRESH, force).build())
            .build()
        // REPLACE cancels a pending or running immediate request of the same name, so quick
        // repeated triggers collapse into the latest one and its force flag wins.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_IMMEDIATE_WORK,
            ExistingWorkPolicy.REPLACE,
            request
        )
        Log.d(TAG, "Queued immediate persistent temperature refresh. reason=$reason")
    }

    /**
     * Runs whatever the enabled flag says, so it also clears leftovers after disabling.
     */
    fun cancel(context: Context) {
        val appContext = context.applicationContext
        WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_PERIODIC_WORK)
        WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_IMMEDIATE_WORK)
        cancelNotification(appContext)
    }

    /** Re-shows the last cached reading, if there is one, without a network refresh. */
    fun reassertOnForeground(context: Context) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext) || !canPostNotifications(appContext)) return
        ensureChannel(appContext)
        // Uses the 12-hour display limit; with no usable reading, whatever notification is up
        // stays unchanged.
        val cached = loadCachedReading(appContext, DISPLAY_FALLBACK_CACHE_MS) ?: return
        showTemperatureNotification(appContext, cached)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun canPostNotifications(context: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so the check is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only on API 26+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left alone, which keeps any settings the user changed on it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Persistent Temperature",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Shows the current temperature as an ongoing status bar notification."
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Returns the first available of: a fresh cache, a fresh widget snapshot, a new network
     * reading, or a cache up to 2 hours old; null if none.
     */
    private suspend fun resolveReading(
        context: Context,
        force: Boolean
    ): PersistentTemperatureReading? {
        // force skips both shortcuts and always tries the network, yet can still return the 2-hour
        // cache when location or fetch fails.
        if (!force) {
            // Taken from stored data only, with no live GPS fetch, and shared by both shortcut
            // checks.
            val currentCoords = currentLocationCoordinates(context)
            // Example: a 10-minute-old cache is bypassed when the current coordinates are 0.03
            // degrees of latitude away (about 2.07 miles) but reused at 0.02 degrees (about 1.38
            // miles); unknown coordinates also reuse it.
            loadCachedReading(context, FRESH_CACHE_MS)?.let { cached ->
                // A reading cached before a move belongs to the old location.
                if (currentCoords == null || !hasMoved(
                        currentCoords.first, currentCoords.second,
                        cached.latitude, cached.longitude
                    )
                ) {
                    return cached
                }
                Log.d(TAG, "Bypassing fresh cache; location moved since last reading")
            }

            // The snapshot is copied into this object's cache so the next run within 15 minutes is
            // served by the first shortcut.
            loadFreshWidgetReading(context, currentCoords)?.let { fresh ->
                saveCachedReading(context, fresh)
                return fresh
            }
        }

        val location = resolveLocation(context)
        // Without a location there is nothing to fetch for, so only the 2-hour cache remains.
        if (location == null) {
            return loadCachedReading(context, STALE_CACHE_MS)
        }

        fetchCurrentReading(context, location)?.let { fetched ->
            saveCachedReading(context, fetched)
            return fetched
        }

        // Reached when every weather source returned null.
        return loadCachedReading(context, STALE_CACHE_MS)
    }

    /**
     * The comparison is inclusive, so exactly 2.0 miles counts as moved; a NaN distance compares
     * false and counts as not moved.
     */
    private fun hasMoved(
        lat1: Double, lon1: Double,
        lat2: Double, lon2: Double
    ): Boolean {
        return distanceMiles(lat1, lon1, lat2, lon2) >= LOCATION_STALE_DISTANCE_MI
    }

    /**
     * Haversine great-circle distance on a sphere of radius 3959 miles. Example: a 0.03-degree
     * latitude change gives dLat of about 0.0005236 rad, a of about 6.85e-8, c of about 0.0005236,
     * and 3959 * c of about 2.07 miles.
     */
    private fun distanceMiles(
        lat1: Double, lon1: Double,
        lat2: Double, lon2: Double
    ): Double {
        val earthRadiusMi = 3959.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
            kotlin.math.cos(Math.toRadians(lat1)) *
            kotlin.math.cos(Math.toRadians(lat2)) *
            kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
        // The atan2 form stays accurate for the very small distances this threshold deals with.
        val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
        return earthRadiusMi * c
    }

    /**
     * Returns null when the key is missing, the JSON won't parse, or the reading is too old or
     * dated in the future.
     */
    private fun loadCachedReading(
        context: Context,
        maxAgeMs: Long
    ): PersistentTemperatureReading? {
        // Reads the WidgetDataModule store first, then the copy in its SharedPreferences.
        val raw = WidgetDataModule.getWidgetData(context, CACHE_KEY)
            ?: WidgetDataModule.getSharedPreferences(context).getString(CACHE_KEY, null)
            ?: return null
        return try {
            val reading = gson.fromJson(raw, PersistentTemperatureReading::class.java)
            val age = System.currentTimeMillis() - reading.updatedAtEpochMs
            // A negative age (timestamp ahead of the clock) is rejected. Example: with maxAgeMs
            // 900,000, a 16-minute-old reading (960,000 ms) returns null.
            if (age in 0..maxAgeMs) {
                // The name is re-resolved on every load, which may reverse-geocode, so a generic
                // name saved earlier can become a real place name.
                val refreshedName = persistentPlaceName(
                    context,
                    reading.locationName,
                    reading.latitude,
                    reading.longitude
                )
                // Copies only when the name changed; the new name is not written back to the
                // cache.
                if (refreshedName != reading.locationName) reading.copy(locationName = refreshedName)
                else reading
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse persistent temperature cache: ${e.message}")
            null
        }
    }

    /**
     * Writes the same JSON to both stores that loadCachedReading reads.
     */
    private fun saveCachedReading(context: Context, reading: PersistentTemperatureReading) {
        val raw = gson.toJson(reading)
        WidgetDataModule.setWidgetData(context, CACHE_KEY, raw)
        WidgetDataModule.getSharedPreferences(context)
            .edit()
            .putString(CACHE_KEY, raw)
            .apply()
    }

    /**
     * Builds a reading from the newest home-screen widget snapshot, but only if it is at most 15
     * minutes old and near the current coordinates.
     */
    private fun loadFreshWidgetReading(
        context: Context,
        currentCoords: Pair<Double, Double>? = null
    ): PersistentTemperatureReading? {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Collects every placed instance of the three fixed widget receivers; instances with no
        // stored snapshot or weatherData are dropped by mapNotNull.
        val widgetStates = listOf(
            FixedSquareWeatherWidgetReceiver::class.java to WeatherGlanceStorageKind.FIXED_SQUARE,
            FixedStripWeatherWidgetReceiver::class.java to WeatherGlanceStorageKind.FIXED_STRIP,
            FixedMediumHourlyWeatherWidgetReceiver::class.java to WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
        ).flatMap { (receiverClass, kind) ->
            appWidgetManager.getAppWidgetIds(ComponentName(context, receiverClass)).toList().mapNotNull { appWidgetId ->
                AdaptiveWeatherRepository.loadSnapshot(context, appWidgetId, kind)?.weatherData
            }
        }
        // A missing or unparseable lastUpdate sorts as 0 and is rejected below; no widgets at all
        // gives null.
        val newest = widgetStates.maxByOrNull { data ->
            WidgetTimeUtils.epochSecondsFromIso(data.lastUpdate) ?: 0L
        } ?: return null

        // Converts seconds to ms. Example: a lastUpdate 10 minutes ago is 600,000 ms old, within
        // 900,000, and is kept; one 20 minutes ago returns null.
        val updatedAtEpochMs = (WidgetTimeUtils.epochSecondsFromIso(newest.lastUpdate) ?: 0L) * 1000L
        if (updatedAtEpochMs <= 0L || System.currentTimeMillis() - updatedAtEpochMs > FRESH_CACHE_MS) {
            return null
        }

        // Skip the snapshot when the current location is far from the widget's location.
        if (currentCoords != null && hasMoved(
                currentCoords.first, currentCoords.second,
                newest.location.latitude, newest.location.longitude
            )
        ) {
            Log.d(TAG, "Skipping widget snapshot; location differs from current location")
            return null
        }

        // updatedAtEpochMs keeps the snapshot's time rather than now, so the cached copy ages from
        // when the widget data was fetched.
        return PersistentTemperatureReading(
            temperatureF = newest.current.temperature,
            condition = newest.current.condition,
            locationName = persistentPlaceName(
                context,
                newest.location.name,
                newest.location.latitude,
                newest.location.longitude
            ),
            latitude = newest.location.latitude,
            longitude = newest.location.longitude,
            updatedAtEpochMs = updatedAtEpochMs
        )
    }

    /**
     * Tries a live GPS fix, the stored current location, the stored default location, and the
     * device's last-known fix; the setting only changes which stored entry comes first.
     */
    private suspend fun resolveLocation(context: Context): ResolvedLocation? {
        // Any value other than "false", including a missing key, prefers the current location.
        val useCurrentLocation = WidgetDataModule.getWidgetData(context, "appUseCurrentLocation")
            ?.trim()
            ?.lowercase()

        if (useCurrentLocation != "false") {
            try {
                val fresh = WidgetCurrentLocationFetcher.fetchFreshLocation(context)
                if (fresh != null) {
                    return ResolvedLocation(
                        latitude = fresh.latitude,
                        longitude = fresh.longitude,
                        name = persistentPlaceName(
                            context,
                            fresh.name,
                            fresh.latitude,
                            fresh.longitude
                        )
                    )
                }
            } catch (e: Exception) {
                // A failed live fetch falls through to the stored locations instead of ending the
                // refresh.
                Log.w(TAG, "Fresh GPS fetch failed for persistent temperature: ${e.message}")
            }

            readLocationJson(context, "lastKnownCurrentLocation")?.let { return it }
        }

        readLocationJson(context, "lastKnownDefaultLocation")?.let { return it }

        // With current location turned off, the stored current location is still tried after the
        // default, as a last stored option.
        if (useCurrentLocation == "false") {
            readLocationJson(context, "lastKnownCurrentLocation")?.let { return it }
        }

        return getLastKnownDeviceLocation(context)
    }

    /**
     * Follows the same order as resolveLocation but makes no live GPS fetch and builds no names,
     * so it is cheap enough to run before the cache checks.
     */
    private fun currentLocationCoordinates(context: Context): Pair<Double, Double>? {
        val useCurrentLocation = WidgetDataModule.getWidgetData(context, "appUseCurrentLocation")
            ?.trim()
            ?.lowercase()

        if (useCurrentLocation != "false") {
            readLocationCoordinates(context, "lastKnownCurrentLocation")?.let { return it }
        }

        readLocationCoordinates(context, "lastKnownDefaultLocation")?.let { return it }

        if (useCurrentLocation == "false") {
            readLocationCoordinates(context, "lastKnownCurrentLocation")?.let { return it }
        }

        return getLastKnownDeviceCoordinates(context)
    }

    private fun readLocationCoordinates(context: Context, key: String): Pair<Double, Double>? {
        return try {
            val json = WidgetLocationTrust.loadTrustedLocationJson(
                context,
                key,
                maxAgeSeconds = if (key == "lastKnownCurrentLocation") 1800.0 else null,
                requireCoordinates = key == "lastKnownCurrentLocation"
            ) ?: return null
            // optDouble gives NaN for a missing or non-numeric field; NaN is not filtered here,
            // and a NaN pair makes hasMoved return false.
            json.optDouble("latitude") to json.optDouble("longitude")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse coordinates for $key: ${e.message}")
            null
        }
    }

    private fun readLocationJson(context: Context, key: String): ResolvedLocation? {
        return try {
            // The stored current location is accepted only with coordinates and at most 1800
            // seconds (30 minutes) old; the default location has no age limit.
            val json = WidgetLocationTrust.loadTrustedLocationJson(
                context,
                key,
                maxAgeSeconds = if (key == "lastKnownCurrentLocation") 1800.0 else null,
                requireCoordinates = key == "lastKnownCurrentLocation"
            ) ?: return null
            val latitude = json.optDouble("latitude")
            val longitude = json.optDouble("longitude")
            // Rejects entries whose latitude or longitude is missing or non-numeric, which
            // optDouble returns as NaN.
            if (latitude.isNaN() || longitude.isNaN()) return null
            // Used only when neither the stored name nor reverse geocoding gives a real place
            // name.
            val fallbackName = if (key == "lastKnownCurrentLocation") "Current Location" else "Default Location"
            ResolvedLocation(
                latitude = latitude,
                longitude = longitude,
                name = persistentPlaceName(
                    context,
                    json.optString("name", ""),
                    latitude,
                    longitude,
                    fallbackName = fallbackName
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse $key: ${e.message}")
            null
        }
    }

    @Suppress("MissingPermission")
    private fun getLastKnownDeviceCoordinates(context: Context): Pair<Double, Double>? {
        // Either permission is enough for the last-known lookups below.
        val hasFine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val hasCoarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) return null

        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Tries the GPS provider, then the network provider; both only return a fix the device
            // already has and make no new request.
            val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: return null
            location.latitude to location.longitude
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read last known location: ${e.message}")
            null
        }
    }

    /**
     * Wraps the device's last-known coordinates with a geocoded place name, or "Current Location"
     * when none is found.
     */
    @Suppress("MissingPermission")
    private fun getLastKnownDeviceLocation(context: Context): ResolvedLocation? {
        val coords = getLastKnownDeviceCoordinates(context) ?: return null
        return ResolvedLocation(
            latitude = coords.first,
            longitude = coords.second,
            name = persistentPlaceName(
                context,
                "",
                coords.first,
                coords.second,
                fallbackName = "Current Location"
            )
        )
    }

    /**
     * Example: "Springfield, IL" is returned as is; "Springfield" is replaced by a real geocoded
     * name if one exists, otherwise kept; "Current Location" becomes a geocoded name or
     * fallbackName.
     */
    private fun persistentPlaceName(
        context: Context,
        rawName: String?,
        latitude: Double,
        longitude: Double,
        fallbackName: String = "Current Location"
    ): String {
        val trimmedName = rawName?.trim().orEmpty()
        // A comma is taken as a sign of an already complete "place, region" name, so no geocoding
        // is done.
        if (trimmedName.isNotBlank() && !isGenericPlaceName(trimmedName) && trimmedName.contains(",")) {
            return trimmedName
        }

        // The default passed is "", so a blank result means geocoding found nothing.
        val resolved = WidgetLocationNameResolver
            .reverseGeocodePlaceName(context, latitude, longitude, "")
            .trim()
        if (resolved.isNotBlank() && !isGenericPlaceName(resolved)) {
            return resolved
        }

        // Keeps a real raw name without a comma rather than a placeholder.
        return when {
            trimmedName.isNotBlank() && !isGenericPlaceName(trimmedName) -> trimmedName
            else -> fallbackName
        }
    }

    /**
     * Case-insensitive check for placeholder names; the "loading" prefix also catches variants
     * such as "Loading..." with any suffix.
     */
    private fun isGenericPlaceName(name: String): Boolean {
        val normalized = name.trim().lowercase()
        return normalized.isBlank() ||
            normalized == "current location" ||
            normalized == "default location" ||
            normalized == "unknown" ||
            normalized == "unknown location" ||
            normalized.startsWith("loading")
    }

    /**
     * Runs on Dispatchers.IO because both fetchers block on HttpURLConnection.
     */
    private suspend fun fetchCurrentReading(
        context: Context,
        location: ResolvedLocation
    ): PersistentTemperatureReading? = withContext(Dispatchers.IO) {
        val prefs = WidgetAppPrefsLoader.load(context)
        // Uses Open-Meteo alone when preferred; otherwise MapClick first, with Open-Meteo when
        // MapClick returns null.
        val fetched = if (prefs.prefersOpenMeteo()) {
            fetchOpenMeteo(location.latitude, location.longitude)
        } else {
            fetchMapClick(location.latitude, location.longitude)
                ?: fetchOpenMeteo(location.latitude, location.longitude)
        } ?: return@withContext null

        // Apply the configured METAR station override to the fetched conditions.
        val result = applyMadisOverride(context, location, fetched)

        // The timestamp is fetch time, which is what the cache age checks measure from.
        PersistentTemperatureReading(
            temperatureF = result.temperature,
            condition = result.condition,
            locationName = location.name,
            latitude = location.latitude,
            longitude = location.longitude,
            updatedAtEpochMs = System.currentTimeMillis()
        )
    }

    // A pinned station near the location wins; a pin with no data falls back to the
    // nearest default-source station other than the pin; no station keeps 'base'.
    internal fun applyMadisOverride(
        context: Context,
        location: ResolvedLocation,
        base: WidgetWeatherDataFetcher.CurrentConditions
    ): WidgetWeatherDataFetcher.CurrentConditions {
        // With no config, base is returned without any station lookups.
        val config = WidgetMadisService.loadConfig(context) ?: return base
        val pins = WidgetMadisService.loadPins(context)
        val defaultSource = WidgetMadisService.loadDefaultSource(context)
        val blocklist = WidgetMadisService.loadBlockedStationIds(context)

        val pin = WidgetMadisService.findPinForLocation(pins, location.latitude, location.longitude)
        val station = if (pin != null) {
            WidgetMadisService.fetchStation(pin.stationId, config)
                ?: WidgetMadisService.fetchNearestDefault(
                    location.latitude, location.longitude, config, defaultSource,
                    blocklist, excludeStationIds = setOf(pin.stationId)
                )
        } else {
            WidgetMadisService.fetchNearestDefault(location.latitude, location.longitude, config, defaultSource, blocklist)
        } ?: return base

        // applyStation may return null, in which case base is kept.
        return WidgetMadisService.applyStation(base, station) ?: base
    }

    /**
     * Reads the current observation from the weather.gov MapClick JSON with 3-second timeouts;
     * returns null on a non-200 status, a missing currentobservation or a non-numeric Temp.
     */
    internal fun fetchMapClick(
        latitude: Double,
        longitude: Double
    ): WidgetWeatherDataFetcher.CurrentConditions? {
        val url = URL("https://forecast.weather.gov/MapClick.php?lat=$latitude&lon=$longitude&FcstType=json")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                connectTimeout = 3000
                readTimeout = 3000
            }
            // A return inside try still runs finally, so the connection is closed on every path.
            if (connection.responseCode != 200) return null
            val currentObservation = JSONObject(connection.inputStream.bufferedReader().readText())
                .optJSONObject("currentobservation")
                ?: return null
            // kotlin.math.round rounds halves to even: "72.5" gives 72 and "73.5" gives 74. A
            // non-numeric Temp such as "NA" makes the whole result null.
            val temp = currentObservation.optString("Temp", "").trim().toDoubleOrNull()?.let { round(it).toInt() }
                ?: return null
            // A blank or "NA" Weather becomes "Unknown", which the notification body later filters
            // out.
            val weather = currentObservation.optString("Weather", "Unknown")
            WidgetWeatherDataFetcher.CurrentConditions(
                temp,
                if (weather.isBlank() || weather.equals("NA", ignoreCase = true)) {
                    "Unknown"
                } else {
                    weather
                },
                currentObservation.optString("Relh", "0").toIntOrNull() ?: 0,
                currentObservation.optString("Winds", "0").toDoubleOrNull()?.let { round(it).toInt() } ?: 0,
                "N",
                null
            )
        } catch (e: Exception) {
            Log.w(TAG, "MapClick current temp fetch failed: ${e.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requests Open-Meteo current values in Fahrenheit and mph, with 10-second timeouts.
     */
    internal fun fetchOpenMeteo(
        latitude: Double,
        longitude: Double
    ): WidgetWeatherDataFetcher.CurrentConditions? {
        val url = URL(
            "https://api.open-meteo.com/v1/forecast?latitude=$latitude&longitude=$longitude" +
                "&current=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m" +
                "&temperature_unit=fahrenheit&wind_speed_unit=mph&timezone=auto"
        )
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            if (connection.responseCode != 200) return null
            val current = JSONObject(connection.inputStream.bufferedReader().readText())
                .optJSONObject("current")
                ?: return null
            // Unlike fetchMapClick, a missing temperature_2m becomes 0 rather than null.
            WidgetWeatherDataFetcher.CurrentConditions(
                round(current.optDouble("temperature_2m", 0.0)).toInt(),
                conditionFromOpenMeteoCode(current.optInt("weather_code", 0)),
                round(current.optDouble("relative_humidity_2m", 0.0)).toInt(),
                round(current.optDouble("wind_speed_10m", 0.0)).toInt(),
                "N",
                null
            )
        } catch (e: Exception) {
            Log.w(TAG, "Open-Meteo current temp fetch failed: ${e.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Groups WMO weather codes as reported by Open-Meteo; any code not listed becomes "Unknown".
     */
    private fun conditionFromOpenMeteoCode(code: Int): String = when (code) {
        0 -> "Clear"
        1, 2 -> "Partly Cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55, 56, 57 -> "Drizzle"
        61, 63, 65, 66, 67, 80, 81, 82 -> "Rain"
        71, 73, 75, 77, 85, 86 -> "Snow"
        95, 96, 99 -> "Thunderstorms"
        else -> "Unknown"
    }

    private fun showTemperatureNotification(
        context: Context,
        reading: PersistentTemperatureReading
    ) {
        val prefs = WidgetUnitPrefsLoader.load(context)
        // Any unit letter other than "C" shows temperatureF.
        val temp = if (prefs.temperatureUnitLetter() == "C") {
            reading.temperatureC()
        } else {
            reading.temperatureF
        }
        val unit = prefs.temperatureUnitLetter()
        val degreeUnit = "\u00B0$unit"
        // Example: 72 with unit F gives the title "72°F".
        val title = "$temp$degreeUnit"
        // Blank and "Unknown" parts are dropped. Example: "Rain" and "Springfield, IL" give "Rain
        // • Springfield, IL"; if both drop, the body is "Current conditions".
        val body = listOf(reading.condition, reading.locationName)
            .filter { it.isNotBlank() && it != "Unknown" }
            .joinToString(" \u2022 ")
            .ifBlank { "Current conditions" }
        notify(
            context,
            title,
            body,
            createTemperatureIcon(temp, unit)
        )
    }

    /**
     * With no reading there is no number to draw, so a static drawable is the icon.
     */
    private fun showNeedsLocationNotification(context: Context) {
        notify(
            context,
            "Temperature unavailable",
            "Open EverythingWx to set a weather location.",
            Icon.createWithResource(context, R.drawable.ic_stat_temperature)
        )
    }

    private fun buildNotification(
        context: Context,
        title: String,
        body: String,
        icon: Icon
    ): Notification {
        // Below API 26 the builder has no channel. The chain makes the notification ongoing,
        // alerting at most once per update, kept on this device and stamped with build time;
        // setPriority only matters below API 26.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(openAppIntent(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setCategory(Notification.CATEGORY_STATUS)
            .setPriority(Notification.PRIORITY_DEFAULT)
            // Keep every update silent: no default sound, vibration or lights.
            .setDefaults(0)
            .setSound(null)
            .setVibrate(null)

        // Keeps the notification from adding a launcher badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
        }
        // On API 31+, FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of after
        // the system's usual foreground-service delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE
            )
        }

        return builder.build()
    }

    /**
     * Every display path goes through here, so the enabled check and legacy-channel cleanup apply
     * to all of them.
     */
    private fun notify(context: Context, title: String, body: String, icon: Icon) {
        val appContext = context.applicationContext
        // A notification built after the feature was turned off is never shown.
        if (!isEnabled(appContext)) {
            cancelNotification(appContext)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                .deleteNotificationChannel(LEGACY_CHANNEL_ID)
        }
        // Posted through the service rather than NotificationManager.notify.
        PersistentTemperatureService.startOrUpdate(
            appContext,
            buildNotification(context, title, body, icon)
        )
    }

    private fun cancelNotification(context: Context) {
        PersistentTemperatureService.stop(context.applicationContext)
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top rather than stacking
            // another.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Android 12+ needs an explicit mutability flag; request code 0 with UPDATE_CURRENT reuses
        // the same PendingIntent each time.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createTemperatureIcon(temp: Int, unit: String): Icon {
        val size = 144
        // Status-bar small icons are drawn from the alpha channel, so only the white pixels on the
        // transparent background show.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val value = temp.toString()

        val degreeSize = 60f
        val digitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // Use most of the bitmap, leaving room for the degree mark.
            textSize = largestTextSizeThatFits(
                paint = this,
                text = value,
                maxWidth = size * 0.90f,
                maxHeight = size * 0.86f,
                startSize = when {
                    // Example: 72 starts at 120, -12 at 108, and 105 or -100 at 92.
                    temp in -99..99 -> if (temp < 0) 108f else 120f  // at most 3 chars
                    else -> 92f
                }
            )
        }
        val centerX = size / 2f
        // Offsets the baseline to center the glyph box vertically. Example: ascent -90 and descent
        // 24 give 72 + 33 = 105.
        val centerY = size / 2f - (digitPaint.descent() + digitPaint.ascent()) / 2f
        canvas.drawText(value, centerX, centerY, digitPaint)

        val degreePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = degreeSize
            textAlign = Paint.Align.LEFT
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val digitWidth = digitPaint.measureText(value)
        val degreeWidth = degreePaint.measureText("\u00B0")
        // The right bound is applied first, so the left bound wins if they conflict. Example:
        // digitWidth 100 and degreeWidth 20 give 72 + 50 + 15 = 137, capped at 144 - 20 - 3 = 121.
        val degreeX = (centerX + digitWidth / 2f + 15f)
            .coerceAtMost(size - degreeWidth - 3f)
            .coerceAtLeast(2f)
        // Place the degree mark just below the top edge of the bitmap.
        val degreeY = 6f - degreePaint.ascent()
        canvas.drawText("\u00B0", degreeX, degreeY, degreePaint)

        return Icon.createWithBitmap(bitmap)
    }

    /**
     * Steps down by 2 from startSize and sets paint.textSize along the way; returns the first size
     * whose width and line height both fit. Example: 120 is tried first and must measure at most
     * 129.6 wide and 123.84 tall.
     */
    private fun largestTextSizeThatFits(
        paint: Paint,
        text: String,
        maxWidth: Float,
        maxHeight: Float,
        startSize: Float
    ): Float {
        var size = startSize
        while (size > 20f) {
            paint.textSize = size
            val height = paint.descent() - paint.ascent()
            if (paint.measureText(text) <= maxWidth && height <= maxHeight) return size
            size -= 2f
        }
        // Reached when nothing above 20 fits; 20 itself is returned without being measured.
        return 20f
    }
}
