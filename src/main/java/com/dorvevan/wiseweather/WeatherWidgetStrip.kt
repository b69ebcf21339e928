/*
 * Renders a Glance home-screen widget as a narrow horizontal weather strip, using weather JSON
 * cached for each widget and refreshing it when it is stale. provideGlance resolves the numeric
 * widget id and calls loadOrFetchWeatherData before composing. Inside provideContent it falls back
 * to the cache again, reads the background style from Glance preferences state, and shows either a
 * blank tappable box or StripWidgetContent. loadOrFetchWeatherData chooses between the cache and a
 * network fetch. It honours a shared force-refresh timestamp, polls storage for the cache and the
 * location, may swap in a default or last-known device location, and writes fetched data back.
 * Storage keys follow the pattern widget_<id>_..., so each widget instance keeps its own data and
 * location.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.unit.ColorProvider
import com.google.gson.Gson
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Glance widget showing the weather in a compact horizontal strip.
 */
class WeatherWidgetStrip : GlanceAppWidget() {

    companion object {
        private const val TAG = "WeatherWidgetStrip"
        /**
         * Cached data younger than this many seconds (900) is returned without fetching, unless a
         * force refresh is pending.
         */
        private const val CACHE_FRESHNESS_SECONDS = 15 * 60L  // 15 minutes
        private val STRIP_SIZE = DpSize(250.dp, 48.dp)
        private val STRIP_WIDE = DpSize(320.dp, 48.dp)

        val BACKGROUND_STYLE_KEY = stringPreferencesKey("background_style")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")
    }

    /**
     * Preferences-backed state is what makes the cast of LocalState.current to Preferences in
     * provideGlance valid.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Responsive mode composes the content once for each listed size; both sizes are 48 dp tall
     * and differ only in width.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            STRIP_SIZE,
            STRIP_WIDE,
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        Log.d(TAG, "🎨 provideGlance called - rendering strip widget")

        // If this lookup fails, the id stays null, loadOrFetchWeatherData returns null at once,
        // and the content skips the cache read, so the blank tappable box is shown.
        val appWidgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id).also {
                Log.d(TAG, "🆔 Strip Widget ID: $it")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Could not get widget ID: ${e.message}", e)
            null
        }

        // Called before provideContent because loading may suspend on delays and network work.
        val weatherData = loadOrFetchWeatherData(context, appWidgetId)

        provideContent {
            // loadOrFetchWeatherData can return null even when a cache entry exists, for example
            // on malformed location JSON or unusable coordinates, so the cached JSON is read and
            // parsed again here.
            val dataFromContent = weatherData ?: appWidgetId?.let { wid ->
                val dataKey = "widget_${wid}_data"
                WidgetDataModule.getWidgetData(context, dataKey)?.let { json ->
                    WidgetDataParser.parseWeatherData(json)
                }
            }

            val prefs: Preferences = LocalState.current as Preferences
            // Any value other than "transparent", including a missing one, gives the coloured
            // background.
            val backgroundStyle = prefs[BACKGROUND_STYLE_KEY] ?: "colored"
            val isTransparent = backgroundStyle == "transparent"

            GlanceTheme() {
                val openAppAction = createStripOpenAppAction(context)

                // Even without data, a full-size transparent box keeps the widget tappable to open
                // the app.
                if (dataFromContent == null) {
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color.Transparent))
                            .clickable(openAppAction)
                    ) {}
                } else {
                    StripWidgetContent(
                        context = context,
                        data = dataFromContent,
                        openAppAction = openAppAction,
                        transparentBackground = isTransparent,
                    )
                }
            }
        }
    }

    private suspend fun loadOrFetchWeatherData(
        context: Context,
        widgetId: Int?,
    ): WidgetWeatherData? {
        if (widgetId == null) return null

        val nowEpochSeconds = System.currentTimeMillis() / 1000.0

        val dataKey = "widget_${widgetId}_data"
        val locationKey = "widget_${widgetId}_location"

        // Check if force refresh was requested by the foreground app
        var forceRefreshFetch = false
        // A missing or non-numeric global timestamp becomes 0, which means no request.
        val forceRefreshTimestamp = WidgetDataModule.getWidgetData(context, "forceRefreshTimestamp")?.toDoubleOrNull() ?: 0.0
        val lastProcessedForceRefreshKey = "widget_${widgetId}_lastProcessedForceRefreshTimestamp"
        val lastProcessedForceRefreshTimestamp = WidgetDataModule.getWidgetData(context, lastProcessedForceRefreshKey)?.toDoubleOrNull() ?: 0.0
        // With no request the age is Double.MAX_VALUE, so it can never fall inside the 300-second
        // window.
        val forceRefreshAge = if (forceRefreshTimestamp > 0) nowEpochSeconds - forceRefreshTimestamp else Double.MAX_VALUE

        // A request forces a fetch once per widget: it must differ from the value this widget last
        // processed and be at most 300 s old. Example: request at 1000, now 1200, last processed 0
        // gives age 200, so the fetch is forced.
        if (forceRefreshTimestamp > 0 && forceRefreshTimestamp != lastProcessedForceRefreshTimestamp && forceRefreshAge <= 300) {
            forceRefreshFetch = true
        } else if (forceRefreshTimestamp > 0 && forceRefreshAge > 300) {
            // An expired request is cleared for every widget at once, because the key is shared.
            WidgetDataModule.setWidgetData(context, "forceRefreshTimestamp", "0")
        }

        // Try to load cached weather data
        var weatherData: WidgetWeatherData? = null
        var dataJson: String? = null
        // Polls up to 15 times, pausing 150 ms between tries (14 pauses, about 2.1 s), in case the
        // cache has not been written yet.
        for (attempt in 0 until 15) {
            val cached = WidgetDataModule.getWidgetData(context, dataKey)
            if (cached != null) {
                dataJson = cached
                break
            }
            if (attempt < 14) delay(150)
        }

        if (dataJson != null) {
            weatherData = WidgetDataParser.parseWeatherData(dataJson)
        }

        // Age comes from the data's ISO lastUpdate. With no data, or a null conversion, it becomes
        // Double.MAX_VALUE and the cache counts as stale.
        val cachedAge = weatherData?.let { WidgetTimeUtils.epochSecondsFromIso(it.lastUpdate) }?.let { nowEpochSeconds - it } ?: Double.MAX_VALUE
        // Example: data updated 600 s ago with no request is returned as is; data 1000 s old falls
        // through to a fetch.
        if (weatherData != null && !forceRefreshFetch && cachedAge <= CACHE_FRESHNESS_SECONDS) {
            return weatherData
        }

        // Load the stored location
        var locationJson: String? = null
        // Up to 10 tries, 200 ms apart (about 1.8 s in total).
        for (attempt in 0 until 10) {
            val stored = WidgetDataModule.getLocationData(context, locationKey)
            if (stored != null) {
                locationJson = stored
                break
            }
            if (attempt < 9) delay(200)
        }

        // With no location, no fetch is possible, so the cache is returned whether it is stale or
        // null.
        if (locationJson == null) return weatherData

        val locationData: JSONObject
        try {
            locationData = JSONObject(locationJson)
        } catch (e: Exception) {
            // Malformed location JSON yields null rather than the stale cache; the content lambda
            // then reads the cache itself.
            return null
        }

        // Missing coordinates default to 0.0, and WidgetLocationTrust.isUsableCoordinate decides
        // on them before any fetch.
        var lat = locationData.optDouble("latitude", 0.0)
        var lon = locationData.optDouble("longitude", 0.0)
        var name = locationData.optString("name", "Unknown")
        // Only a location flagged isCurrent may have its coordinates replaced below.
        val isCurrent = locationData.optBoolean("isCurrent", false)

        if (isCurrent) {
            // null when the setting could not be read; location is then left as stored
            val useCurrentLocation: Boolean? = try {
                // Any value other than "false" after trimming and lowercasing, including a missing
                // one, counts as true.
                WidgetDataModule.getWidgetData(context, "appUseCurrentLocation")?.trim()?.lowercase() != "false"
            } catch (e: Exception) {
                null
            }

            // When the app has switched off current location, its last known default location
            // replaces this one and is saved with isCurrent false, so later runs skip this branch.
            if (useCurrentLocation == false) {
                try {
                    val lastKnownDefaultLocationJson = WidgetDataModule.getWidgetData(context, "lastKnownDefaultLocation")
                    if (lastKnownDefaultLocationJson != null) {
                        val defaultLocation = JSONObject(lastKnownDefaultLocationJson)
                        val defaultLat = defaultLocation.optDouble("latitude", 0.0)
                        val defaultLon = defaultLocation.optDouble("longitude", 0.0)
                        val defaultName = defaultLocation.optString("name", "Default Location").trim()

                        if (WidgetLocationTrust.isUsableCoordinate(defaultLat, defaultLon)) {
                            lat = defaultLat
                            lon = defaultLon
                            name = defaultName

                            // A blank stored name falls back to a fixed label.
                            if (name.isEmpty()) {
                                name = "Default Location"
                            }

                            locationJson = JSONObject().apply {
                                put("id", "default_location")
                                put("name", name)
                                put("latitude", lat)
                                put("longitude", lon)
                                put("isCurrent", false)
                            }.toString()
                            WidgetDataModule.setLocationData(context, locationKey, locationJson)
                        }
                    }
                } catch (e: Exception) {
                }
            } else if (useCurrentLocation == true) {
                try {
                    val lastKnownLocationJson = WidgetDataModule.getWidgetData(context, "lastKnownCurrentLocation")
                    if (lastKnownLocationJson != null) {
                        val lastKnown = JSONObject(lastKnownLocationJson)
                        val cachedLat = lastKnown.optDouble("latitude", 0.0)
                        val cachedLon = lastKnown.optDouble("longitude", 0.0)
                        val timestamp = lastKnown.optDouble("timestamp", 0.0)
                        // A missing timestamp makes the age Double.MAX_VALUE, which fails the
                        // 1800-second limit below.
                        val age = if (timestamp > 0) nowEpochSeconds - timestamp else Double.MAX_VALUE

                        // The device position is used only if it is usable, at most 1800 s old and
                        // plausible against the last good position; otherwise the stored
                        // coordinates stay.
                        val trusted = WidgetLocationTrust.isUsableCoordinate(cachedLat, cachedLon) &&
                            age <= 1800 &&
                            WidgetLocationTrust.isPlausibleAgainstLastGood(context, cachedLat, cachedLon)
                        if (trusted) {
                            lat = cachedLat
                            lon = cachedLon
                            name = lastKnown.optString("name", "").trim()

                            if (name.isEmpty()) {
                                // The name is written back only when the result differs from the
                                // generic "Current Location", so a later run can try again.
                                name = WidgetLocationNameResolver.reverseGeocodeLocation(context, cachedLat, cachedLon)
                                if (name != "Current Location") {
                                    lastKnown.put("name", name)
                                    WidgetDataModule.setWidgetData(context, "lastKnownCurrentLocation", lastKnown.toString())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        // Final gate, applied after any substitution above.
        if (!WidgetLocationTrust.isUsableCoordinate(lat, lon)) {
            return null
        }

        return try {
            val fetched = fetchWeatherData(name, lat, lon, context)
            if (fetched != null) {
                // Stored under the same key that the polling loop reads and WidgetDataParser
                // parses.
                val serializedWeatherData = Gson().toJson(fetched)
                WidgetDataModule.setWidgetData(context, dataKey, serializedWeatherData)

                // The request is marked handled only after a non-null fetch, so a null result
                // leaves it pending for the next render within the 300-second window.
                if (forceRefreshFetch) {
                    WidgetDataModule.setWidgetData(context, lastProcessedForceRefreshKey, forceRefreshTimestamp.toString())
                }
            }
            fetched
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch weather data: ${e.message}", e)
            weatherData
        }
    }
}
