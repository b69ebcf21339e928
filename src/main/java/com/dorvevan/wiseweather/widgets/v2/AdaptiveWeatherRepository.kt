package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import com.dorvevan.wiseweather.WidgetCurrentLocationFetcher
import com.dorvevan.wiseweather.WidgetDataModule
import com.dorvevan.wiseweather.WidgetLocationNameResolver
import com.dorvevan.wiseweather.WidgetLocationTrust
import com.dorvevan.wiseweather.WidgetTimeUtils
import com.dorvevan.wiseweather.WidgetWeatherData
import com.dorvevan.wiseweather.fetchWeatherData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Widget-local config and snapshot storage for the V2 widget family.
 */
object AdaptiveWeatherRepository {

    private const val TAG = "AdaptiveWeatherRepo"
    /**
     * That is 900 seconds. isFresh accepts a snapshot exactly at this age.
     */
    private const val CACHE_FRESHNESS_SECONDS = 15 * 60L // 15 minutes

    fun hasConfig(
        context: Context,
        widgetId: Int,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): Boolean {
        return loadConfig(context, widgetId, kind) != null
    }

    fun loadConfig(
        context: Context,
        widgetId: Int,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherWidgetConfig? {
        return AdaptiveWeatherSnapshotParser.parseConfig(
            WidgetDataModule.getWidgetData(context, configKey(widgetId, kind))
        )
    }

    fun saveConfig(
        context: Context,
        widgetId: Int,
        config: AdaptiveWeatherWidgetConfig,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ) {
        WidgetDataModule.setWidgetData(
            context,
            configKey(widgetId, kind),
            AdaptiveWeatherSnapshotParser.toJson(config),
            false,
        )
    }

    fun updateBackgroundStyle(
        context: Context,
        widgetId: Int,
        backgroundStyle: String,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherWidgetConfig? {
        val current = loadConfig(context, widgetId, kind) ?: return null
        val updated = current.copy(
            backgroundStyle = backgroundStyle,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        saveConfig(context, widgetId, updated, kind)

        // The stored snapshot gets the new style too, so the next render shows it without a
        // refetch. fetchedAtEpochMs is kept, so freshness is unchanged.
        loadSnapshot(context, widgetId, kind)?.let { snapshot ->
            WidgetDataModule.setWidgetData(
                context,
                snapshotKey(widgetId, kind),
                AdaptiveWeatherSnapshotParser.toJson(snapshot.copy(backgroundStyle = backgroundStyle)),
                false,
            )
        }
        return updated
    }

    fun updateForecastType(
        context: Context,
        widgetId: Int,
        forecastType: String,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherWidgetConfig? {
        val current = loadConfig(context, widgetId, kind) ?: return null
        // Any value other than exactly "daily" is stored as "hourly".
        val normalizedForecastType = if (forecastType == "daily") "daily" else "hourly"
        val updated = current.copy(
            forecastType = normalizedForecastType,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
        saveConfig(context, widgetId, updated, kind)
        return updated
    }

    fun loadSnapshot(
        context: Context,
        widgetId: Int,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherSnapshot? {
        return AdaptiveWeatherSnapshotParser.parseSnapshot(
            WidgetDataModule.getWidgetData(context, snapshotKey(widgetId, kind))
        )
    }

    fun saveSnapshot(
        context: Context,
        widgetId: Int,
        config: AdaptiveWeatherWidgetConfig,
        weatherData: WidgetWeatherData,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherSnapshot {
        // The snapshot copies backgroundStyle from the config and is stamped with the current time
        // as its fetch time.
        val snapshot = AdaptiveWeatherSnapshot(
            backgroundStyle = config.backgroundStyle,
            fetchedAtEpochMs = System.currentTimeMillis(),
            weatherData = weatherData,
        )
        WidgetDataModule.setWidgetData(
            context,
            snapshotKey(widgetId, kind),
            AdaptiveWeatherSnapshotParser.toJson(snapshot),
            false,
        )
        return snapshot
    }

    suspend fun refreshSnapshotFromConfig(
        context: Context,
        widgetId: Int,
        config: AdaptiveWeatherWidgetConfig,
        force: Boolean = true,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherSnapshot? {
        val existingSnapshot = loadSnapshot(context, widgetId, kind)
        if (!force && isFresh(existingSnapshot)) {
            return existingSnapshot
        }

        // This uses the config passed in, not the stored one, so it runs even when no config has
        // been saved for this widget.
        val location = resolveLocation(context, config) ?: return existingSnapshot
        return try {
            val fetchedWeather = fetchWeatherData(
                location.name,
                location.latitude,
                location.longitude,
                context,
            )
            if (fetchedWeather == null) {
                Log.w(TAG, "Weather fetch returned null for widget $widgetId from direct config refresh")
                existingSnapshot
            } else {
                saveSnapshot(context, widgetId, config, fetchedWeather, kind)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed direct-config refresh for V2 widget $widgetId: ${e.message}", e)
            existingSnapshot
        }
    }

    suspend fun loadSnapshotForRender(
        context: Context,
        widgetId: Int,
        allowRefresh: Boolean = true,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherSnapshot? {
        val existingSnapshot = loadSnapshot(context, widgetId, kind)
        if (!allowRefresh || isFresh(existingSnapshot)) {
            return existingSnapshot
        }

        if (existingSnapshot == null) {
            // With no snapshot yet, this waits for the config to appear. There are five checks and
            // at most four 120 ms waits, up to 480 ms. refreshSnapshot then does its own waiting
            // if the config is still absent.
            repeat(5) { attempt ->
                if (hasConfig(context, widgetId, kind)) return@repeat
                if (attempt < 4) delay(120)
            }
        }

        return refreshSnapshot(context, widgetId, force = false, kind = kind)
    }

    suspend fun refreshSnapshot(
        context: Context,
        widgetId: Int,
        force: Boolean = true,
        kind: WeatherGlanceStorageKind = WeatherGlanceStorageKind.ADAPTIVE,
    ): AdaptiveWeatherSnapshot? {
        val existingSnapshot = loadSnapshot(context, widgetId, kind)
        val config = loadConfig(context, widgetId, kind)
        if (config == null) {
            repeat(6) { attempt ->
                if (loadConfig(context, widgetId, kind) != null) return@repeat
                // There are six checks and at most five waits of 150 ms, so this blocks for up to
                // 750 ms when no config is ever written.
                if (attempt < 5) delay(150)
            }
        }
        // The loop keeps no result, so the config is read once more after waiting.
        val resolvedConfig = config ?: loadConfig(context, widgetId, kind)
        if (resolvedConfig == null) {
            Log.w(TAG, "No V2 config found for widget $widgetId")
            return existingSnapshot
        }

        // The config lookup comes before the freshness check, so a missing config returns the
        // existing snapshot even when it is stale.
        if (!force && isFresh(existingSnapshot)) {
            return existingSnapshot
        }

        val location = resolveLocation(context, resolvedConfig) ?: return existingSnapshot
        return try {
            val fetchedWeather = fetchWeatherData(
                location.name,
                location.latitude,
                location.longitude,
                context,
            )
            // Every failure path returns the previous snapshot, never null, when one exists, so
            // the widget keeps showing its last data.
            if (fetchedWeather == null) {
                Log.w(TAG, "Weather fetch returned null for widget $widgetId")
                existingSnapshot
            } else {
                saveSnapshot(context, widgetId, resolvedConfig, fetchedWeather, kind)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to refresh V2 widget $widgetId: ${e.message}", e)
            existingSnapshot
        }
    }

    private fun isFresh(snapshot: AdaptiveWeatherSnapshot?): Boolean {
        if (snapshot == null) return false
        // An unparseable or missing lastUpdate counts as 0, so freshness then rests on
        // fetchedAtEpochMs alone.
        val weatherUpdateSeconds = WidgetTimeUtils.epochSecondsFromIso(snapshot.weatherData.lastUpdate) ?: 0L
        val fetchedSeconds = snapshot.fetchedAtEpochMs / 1000L
        // The newer of the two stamps wins. Example: data stamped 20 minutes ago but fetched 5
        // minutes ago is 300 s old, which is within 900 s, so it is fresh.
        val latestSeconds = maxOf(weatherUpdateSeconds, fetchedSeconds)
        // With no usable stamp at all, the snapshot is treated as stale rather than fresh forever.
        if (latestSeconds <= 0L) return false
        val nowSeconds = System.currentTimeMillis() / 1000L
        return (nowSeconds - latestSeconds) <= CACHE_FRESHNESS_SECONDS
    }

    private suspend fun resolveLocation(context: Context, config: AdaptiveWeatherWidgetConfig): ResolvedLocation? {
        if (!config.isCurrent) {
            return if (WidgetLocationTrust.isUsableCoordinate(config.latitude, config.longitude)) {
                ResolvedLocation(config.latitude, config.longitude, config.locationName)
            } else {
                null
            }
        }

        // This is trimmed and lowercased, so only a value reading "false" switches to the default
        // location. A missing value keeps the current-location path.
        val appUseCurrentLocation = WidgetDataModule.getWidgetData(context, "appUseCurrentLocation")
            ?.trim()
            ?.lowercase()
        if (appUseCurrentLocation == "false") {
            // Order here is the stored default location, then the widget's own coordinates.
            loadDefaultLocation(context)?.let { return it }
            // No stored default: fall back to the widget's own coordinates, skipping the current-location cache
            return if (WidgetLocationTrust.isUsableCoordinate(config.latitude, config.longitude)) {
                ResolvedLocation(config.latitude, config.longitude, config.locationName)
            } else {
                loadDefaultLocation(context)
            }
        }

        // The current-location order is fresh GPS, then the cached current location, then the
        // widget's coordinates, then the stored default.
        try {
            val freshCurrentLocation = WidgetCurrentLocationFetcher.fetchFreshLocation(context)
            if (freshCurrentLocation != null) {
                return ResolvedLocation(
                    latitude = freshCurrentLocation.latitude,
                    longitude = freshCurrentLocation.longitude,
                    name = freshCurrentLocation.name,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A GPS failure is logged and falls through to the cached and stored fallbacks instead
            // of failing the refresh.
            Log.w(TAG, "Fresh GPS fetch failed for widget refresh: ${e.message}")
        }

        loadCurrentLocation(context)?.let { return it }

        return if (WidgetLocationTrust.isUsableCoordinate(config.latitude, config.longitude)) {
            ResolvedLocation(config.latitude, config.longitude, config.locationName)
        } else {
            loadDefaultLocation(context)
        }
    }

    private fun loadDefaultLocation(context: Context): ResolvedLocation? {
        val json = WidgetLocationTrust.loadTrustedLocationJson(context, "lastKnownDefaultLocation") ?: return null
        return try {
            val latitude = json.optDouble("latitude")
            val longitude = json.optDouble("longitude")
            if (!WidgetLocationTrust.isUsableCoordinate(latitude, longitude)) return null
            ResolvedLocation(
                latitude = latitude,
                longitude = longitude,
                name = json.optString("name", "Default Location").ifBlank { "Default Location" },
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun loadCurrentLocation(context: Context): ResolvedLocation? {
        val json = WidgetLocationTrust.loadTrustedLocationJson(
            context,
            "lastKnownCurrentLocation",
            maxAgeSeconds = 30 * 60.0,
            requireCoordinates = true,
        ) ?: return null
        return try {
            val lat = json.optDouble("latitude")
            val lon = json.optDouble("longitude")
            val timestampSec = json.optDouble("timestamp", 0.0)
            // A missing or zero timestamp gives an infinite age, so the entry is rejected below.
            val ageSeconds = if (timestampSec > 0.0) {
                (System.currentTimeMillis() / 1000.0) - timestampSec
            } else {
                Double.MAX_VALUE
            }
            // Entries more than 30 minutes (1800 s) old are dropped.
            if (ageSeconds > 30 * 60.0) {
                null
            } else {
                val storedName = json.optString("name", "").trim()
                if (storedName.isNotEmpty()) {
                    ResolvedLocation(lat, lon, storedName)
                } else {
                    val resolvedName = WidgetLocationNameResolver
                        .reverseGeocodeLocation(context, lat, lon)
                    // Only a real resolved name is written back, so later reads skip geocoding.
                    // The placeholder is not stored, so geocoding is tried again next time.
                    if (resolvedName != "Current Location") {
                        json.put("name", resolvedName)
                        WidgetDataModule
                            .setWidgetData(context, "lastKnownCurrentLocation", json.toString(), false)
                    }
                    ResolvedLocation(lat, lon, resolvedName)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each storage kind has its own key namespace. Changing these strings orphans configs already
     * saved on devices.
     */
    private fun configKey(widgetId: Int, kind: WeatherGlanceStorageKind): String {
        return when (kind) {
            WeatherGlanceStorageKind.ADAPTIVE -> "adaptive_widget_${widgetId}_config"
            WeatherGlanceStorageKind.FIXED_SQUARE -> "fixed_square_widget_${widgetId}_config"
            WeatherGlanceStorageKind.FIXED_STRIP -> "fixed_strip_widget_${widgetId}_config"
            WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY -> "fixed_medium_hourly_widget_${widgetId}_config"
        }
    }

    /**
     * These must stay in step with configKey for the same kind.
     */
    private fun snapshotKey(widgetId: Int, kind: WeatherGlanceStorageKind): String {
        return when (kind) {
            WeatherGlanceStorageKind.ADAPTIVE -> "adaptive_widget_${widgetId}_snapshot"
            WeatherGlanceStorageKind.FIXED_SQUARE -> "fixed_square_widget_${widgetId}_snapshot"
            WeatherGlanceStorageKind.FIXED_STRIP -> "fixed_strip_widget_${widgetId}_snapshot"
            WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY -> "fixed_medium_hourly_widget_${widgetId}_snapshot"
        }
    }

    private data class ResolvedLocation(
        val latitude: Double,
        val longitude: Double,
        val name: String,
    )
    /**
     * If [config] uses "Current Location" and the cached snapshot is missing or at least
     * 300 seconds old, enqueue an immediate refresh so the widget fetches fresh GPS
     * coordinates without waiting for the next scheduled tick.
     * No-op for Default Location widgets or when the cache is still fresh.
     */
    fun maybeRequestCurrentLocationRefresh(
        context: Context,
        widgetId: Int,
        kind: WeatherGlanceStorageKind,
        config: AdaptiveWeatherWidgetConfig?,
        snapshot: AdaptiveWeatherSnapshot?,
    ) {
        if (config?.isCurrent != true) return
        /**
         * A missing snapshot counts as infinitely old, so a refresh is always requested.
         */
        val dtSeconds = if (snapshot == null) {
            Long.MAX_VALUE
        } else {
            (System.currentTimeMillis() - snapshot.fetchedAtEpochMs) / 1000
        }
        /**
         * This 300 s threshold uses only fetchedAtEpochMs, unlike isFresh, which also considers
         * lastUpdate and allows 900 s.
         */
        if (dtSeconds < 300L) return
        /**
         * Enqueue failures are logged and swallowed so the caller's render path never throws from
         * here.
         */
        try {
            when (kind) {
                WeatherGlanceStorageKind.ADAPTIVE ->
                    AdaptiveWeatherRefreshWorker.enqueue(context, widgetId)
                WeatherGlanceStorageKind.FIXED_SQUARE ->
                    FixedSquareWeatherRefreshWorker.enqueue(context, widgetId)
                WeatherGlanceStorageKind.FIXED_STRIP ->
                    FixedStripWeatherRefreshWorker.enqueue(context, widgetId)
                WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY ->
                    FixedMediumHourlyWeatherRefreshWorker.enqueue(context, widgetId)
            }
        } catch (e: Exception) {
            Log.w(TAG, "maybeRequestCurrentLocationRefresh failed for widget $widgetId/$kind: ${e.message}")
        }
    }
}
