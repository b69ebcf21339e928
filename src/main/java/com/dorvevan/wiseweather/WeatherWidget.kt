/*
 * Renders a Glance home-screen weather widget for one app widget instance. provideGlance first
 * resolves the widget id. loadOrFetchWeatherData then reads that widget's cached JSON and returns
 * it if it is under 15 minutes old and no new force-refresh signal is pending. Otherwise it
 * resolves coordinates from the widget's stored location, or from the shared last-known current or
 * default location, fetches fresh data and writes it back under the same key. The composed content
 * reads the background style from Glance Preferences state and shows either a tappable placeholder
 * or the weather layout.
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
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.unit.ColorProvider
import com.google.gson.Gson
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Glance-based weather widget implementation with multiple size layouts
 */
class WeatherWidget : GlanceAppWidget() {

    companion object {
        private const val TAG = "WeatherWidget"
        /**
         * Kept public on the companion object, so it can be referenced from outside the class.
         */
        const val WIDGET_DATA_KEY = "widgetWeatherData"

        // Size thresholds for responsive layout switching
        private val WIDE_SHORT = DpSize(280.dp, 90.dp)
        /**
         * The square thresholds step up by 30dp each, from 140dp to 230dp, alongside the single
         * wide-and-short size above.
         */
        private val SQUARE_COMPACT = DpSize(140.dp, 140.dp)
        private val SQUARE_SMALL = DpSize(170.dp, 170.dp)
        private val SQUARE_EXPANDED = DpSize(200.dp, 200.dp)
        private val SQUARE_LARGE = DpSize(230.dp, 230.dp)

        /**
         * Compared against the cached data's age in seconds. An entry last updated 600s ago is
         * served from cache, while one updated 1000s ago triggers a fetch.
         */
        private const val CACHE_FRESHNESS_SECONDS = 900L // 15 minutes

        // PreferencesKeys for widget state updates
        val BACKGROUND_STYLE_KEY = stringPreferencesKey("background_style")
        /**
         * Inside provideContent this value is only read for logging. The background style key is
         * the one that changes what is drawn.
         */
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")
    }

    /**
     * Preferences-backed state is what lets currentState<Preferences>() inside provideContent read
     * the two string keys declared above.
     */
    override val stateDefinition: PreferencesGlanceStateDefinition = PreferencesGlanceStateDefinition

    /**
     * With Responsive mode Glance composes the content once for each listed size, and the host
     * shows the variant that fits the widget's current bounds.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            WIDE_SHORT,
            SQUARE_COMPACT,
            SQUARE_SMALL,
            SQUARE_EXPANDED,
            SQUARE_LARGE
        )
    )

    /**
     * The data load runs before provideContent and can suspend for several seconds. The cache
     * retries alone take up to 14 × 150ms = 2.1s, and the location retries add up to 9 × 200ms =
     * 1.8s, all before anything is drawn.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        Log.d(TAG, "🎨 provideGlance called at ${System.currentTimeMillis()} - rendering small widget")
        
        // Get the widget ID from GlanceId
        val widgetId: Int? = try {
            // If this lookup throws, widgetId stays null. The loader then returns null immediately
            // and the placeholder is shown.
            val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
            Log.d(TAG, "🆔 Small Widget ID retrieved: $appWidgetId for GlanceId: $id")
            appWidgetId
        } catch (e: Exception) {
            Log.e(TAG, "❌ Could not get widget ID: ${e.message}", e)
            null
        }

        // This is null when the id is missing, no location is stored, the coordinates are
        // unusable, the location JSON is malformed, or a fetch fails with no cache to fall back
        // on.
        val weatherData = loadOrFetchWeatherData(context, widgetId)

        provideContent {
            // Try to get cached data if we have a valid widget ID
            val cachedData = weatherData ?: if (widgetId != null) {
                // This branch runs only when the loader returned null. It re-reads the same
                // per-widget key, so it can pick up data written to the store after the loader
                // gave up.
                val newDataKey = "widget_${widgetId}_data"
                val widgetDataJson = WidgetDataModule.getWidgetData(context, newDataKey)
                if (widgetDataJson != null) {
                    // A parse failure yields null here as well, which leads to the placeholder
                    // below.
                    WidgetDataParser.parseWeatherData(widgetDataJson)
                } else null
            } else null

            val hasData = cachedData != null
            Log.d(TAG, "📱 Small widget $widgetId - hasData=$hasData")

            // Get current preferences to read background style and timestamp
            val prefs = currentState<Preferences>()
            // Any value other than "transparent", including a missing key that defaults to
            // "colored", selects the opaque style.
            val backgroundStyle = prefs[BACKGROUND_STYLE_KEY] ?: "colored"
            val isTransparent = backgroundStyle == "transparent"
            val dataTimestamp = prefs[DATA_UPDATE_TIMESTAMP_KEY]

            Log.d(TAG, "🎨 provideContent for small widget $widgetId: background=$backgroundStyle (useTransparent=$isTransparent), timestamp=$dataTimestamp")

            // GlanceTheme wraps content to provide theme colors
            GlanceTheme {
                val openAppAction = createOpenAppAction(context)

                // No data yet: show a transparent placeholder that opens the app when tapped
                if (cachedData == null) {
                    // The transparent box fills the whole widget, so the entire area acts as the
                    // tap target that opens the app.
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color.Transparent))
                            .clickable(openAppAction)
                    ) {
                        UnconfiguredWidgetContent()
                    }
                } else {
                    // We have data - show weather
                    WeatherWidgetContent(
                        context = context,
                        data = cachedData,
                        widgetId = widgetId,
                        isTransparent = isTransparent
                    )
                }
            }
        }
    }

    /**
     * Load weather data from storage (if fresh) or fetch new data (if stale/missing)
     */
    private suspend fun loadOrFetchWeatherData(
        context: Context,
        widgetId: Int?
    ): WidgetWeatherData? {
        // Every storage key below is built from the id, so without one nothing can be read or
        // written.
        if (widgetId == null) {
            Log.w(TAG, "⚠️ Widget ID is null, cannot load data")
            return null
        }

        // Kept as fractional seconds so it can be compared directly with the force-refresh,
        // lastUpdate and saved-location timestamps, which are all in seconds.
        val currentTimeSec = System.currentTimeMillis() / 1000.0
        val newDataKey = "widget_${widgetId}_data"
        val newLocationKey = "widget_${widgetId}_location"
        // This is one global key shared by all widgets. Each widget records the value it has
        // already consumed under its own lastProcessed key, so a single signal refreshes every
        // widget once.
        val forceRefreshTimestampKey = "forceRefreshTimestamp"
        val lastProcessedKey = "widget_${widgetId}_lastProcessedForceRefreshTimestamp"
        val widgetBootRetryIntervalMs = 150L
        var cachedData: String? = null

        // Check for force refresh signal using the posted timestamp
        val forceRefreshTimestamp = WidgetDataModule.getWidgetData(context, forceRefreshTimestampKey)?.toDoubleOrNull() ?: 0.0
        // A missing or non-numeric value in either key becomes 0.0, which is treated as "no
        // signal".
        val lastProcessedTimestamp = WidgetDataModule.getWidgetData(context, lastProcessedKey)?.toDoubleOrNull() ?: 0.0

        // Guard: reject force-refresh signals older than 5 minutes
        val timestampAgeSec = if (forceRefreshTimestamp > 0) currentTimeSec - forceRefreshTimestamp else Double.MAX_VALUE
        // For example, a signal posted at t=1000 and read at t=1400 is 400s old, which is over
        // 300s, so it is ignored and reset.
        val isStaleForceRefresh = forceRefreshTimestamp > 0 && timestampAgeSec > 300 // 5 min — stale/guard only
        // A signal counts only if it is nonzero, differs from the last consumed value and is at
        // most 300s old. Exact equality holds because the consumed value is stored through
        // Double.toString, which round-trips.
        val isNewForceRefresh = forceRefreshTimestamp > 0 && forceRefreshTimestamp != lastProcessedTimestamp && !isStaleForceRefresh

        if (isStaleForceRefresh) {
            // Writing "0" to the global key makes every widget that runs afterwards see no signal
            // at all.
            WidgetDataModule.setWidgetData(context, forceRefreshTimestampKey, "0")
        }

        // Look for cached data, tolerating store writes that are still landing
        for (attempt in 0 until 15) {
            // This makes up to 15 reads spaced 150ms apart, for about 2.1s of waiting at most.
            cachedData = WidgetDataModule.getWidgetData(context, newDataKey)
            if (cachedData != null) {
                Log.d(TAG, "📦 Found cached data for widget $widgetId on attempt ${attempt + 1}")
                break
            }
            // No delay is added after the final attempt, because there is nothing left to wait
            // for.
            if (attempt < 14) {
                delay(widgetBootRetryIntervalMs)
            }
        }

        // Parse cached data to check freshness
        if (cachedData != null) {
            // If parsing fails, control falls through to fetching. cachedData stays non-null, so
            // the later fallbacks re-parse it and can still return null.
            val parsed = WidgetDataParser.parseWeatherData(cachedData)
            if (parsed != null) {
                val lastUpdateEpoch = WidgetTimeUtils.epochSecondsFromIso(parsed.lastUpdate)
                // A missing or unparseable lastUpdate gives an age of Double.MAX_VALUE, which
                // always counts as stale.
                val age = lastUpdateEpoch?.let { currentTimeSec - it } ?: Double.MAX_VALUE
                val isStale = age > CACHE_FRESHNESS_SECONDS

                // Only use cached data if:
                // 1. It's not stale AND
                // 2. The user didn't request a force refresh
                val shouldUseCache = !isStale && !isNewForceRefresh

                if (shouldUseCache) {
                    Log.d(TAG, "✅ Using fresh cached data for widget $widgetId (age=${age.toInt()}s)")
                    return parsed
                } else {
                    Log.d(TAG, "🔄 Cached data stale or force refresh for widget $widgetId (age=${age.toInt()}s, force=$isNewForceRefresh) - fetching")
                }
            } else {
                Log.w(TAG, "⚠️ Failed to parse cached widget data for widget $widgetId")
            }
        }

        // Wait for the widget's location data to become visible
        var locationJson: String? = null
        // This makes up to 10 reads spaced 200ms apart, for about 1.8s of waiting at most.
        for (attempt in 0 until 10) {
            locationJson = WidgetDataModule.getLocationData(context, newLocationKey)
            if (locationJson != null) {
                Log.d(TAG, "📍 Found location data for widget $widgetId on attempt ${attempt + 1}")
                break
            }
            if (attempt < 9) {
                Log.d(TAG, "⏳ Location data not yet visible for widget $widgetId (attempt ${attempt + 1}), retrying...")
                delay(200)
            }
        }

        // Without a location nothing can be fetched, so cached data is returned even if it is
        // stale or a force refresh is pending.
        if (locationJson == null) {
            // Widget doesn't have location configured yet
            if (cachedData != null) {
                // We have cached data but no location - return the cached data
                return WidgetDataParser.parseWeatherData(cachedData)
            }
            Log.w(TAG, "❌ No location configured for widget $widgetId after 10 attempts")
            return null
        }

        // Parse location and fetch fresh weather data
        // Resolve actual coordinates for "Current Location" widgets
        val locationData = try {
            // Unlike a missing location, malformed location JSON returns null even when cached
            // data exists.
            JSONObject(locationJson)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to parse location JSON: ${e.message}")
            return null
        }

        // A missing coordinate defaults to 0.0. Whatever the final values are, they must pass the
        // isUsableCoordinate check before any fetch.
        var lat = locationData.optDouble("latitude", 0.0)
        var lng = locationData.optDouble("longitude", 0.0)
        var name = locationData.optString("name", "Unknown")
        val isCurrent = locationData.optBoolean("isCurrent", false)

        // If this widget is configured for "Current Location", check the last known GPS coordinates
        if (isCurrent) {
            // Any exception in this block, such as malformed JSON in the shared keys, leaves the
            // widget's stored coordinates and name in place.
            try {
                // Respect master Current Location toggle (lastKnownCurrentLocation may be stale while disabled)
                val useCurrentLocationMaster = WidgetDataModule.getWidgetData(context, "appUseCurrentLocation")
                    ?.trim()
                    ?.lowercase()
                // Only the exact value "false", after trimming and lowercasing, disables current
                // location. A missing key or any other value takes the current-location branch.
                if (useCurrentLocationMaster == "false") {
                    val lastKnownDefault = WidgetDataModule.getWidgetData(context, "lastKnownDefaultLocation")
                    if (lastKnownDefault != null) {
                        val defaultLoc = JSONObject(lastKnownDefault)
                        val defaultLat = defaultLoc.optDouble("latitude", 0.0)
                        val defaultLng = defaultLoc.optDouble("longitude", 0.0)
                        val defaultName = defaultLoc.optString("name", "Default Location").trim()
                        if (WidgetLocationTrust.isUsableCoordinate(defaultLat, defaultLng)) {
                            lat = defaultLat
                            lng = defaultLng
                            name = if (defaultName.isNotEmpty()) defaultName else "Default Location"
                            val updatedJson = JSONObject().apply {
                                put("id", "default_location")
                                put("name", name)
                                put("latitude", lat)
                                put("longitude", lng)
                                put("isCurrent", false)
                            }
                            // The widget's location is rewritten as a non-current default. Later
                            // runs therefore skip this whole block because isCurrent is false,
                            // even if the master toggle is turned back on.
                            WidgetDataModule.setLocationData(context, newLocationKey, updatedJson.toString())
                            Log.d(TAG, "📍 Current Location disabled: switched widget $widgetId to default location: $name")
                        }
                    }
                } else {
                    val lastKnownJson = WidgetDataModule.getWidgetData(context, "lastKnownCurrentLocation")
                    if (lastKnownJson != null) {
                        val currentLoc = JSONObject(lastKnownJson)
                        val currentLat = currentLoc.optDouble("latitude", 0.0)
                        val currentLng = currentLoc.optDouble("longitude", 0.0)
                        val savedAt = currentLoc.optDouble("timestamp", 0.0)
                        // For example, a fix saved 1000s ago is accepted if the coordinate checks
                        // pass, while one saved 2000s ago exceeds the 1800s limit and the stored
                        // coordinates are kept instead.
                        val locationAge = if (savedAt > 0) currentTimeSec - savedAt else Double.MAX_VALUE
                        val plausible = WidgetLocationTrust.isUsableCoordinate(currentLat, currentLng) &&
                            locationAge <= 1800 &&
                            WidgetLocationTrust.isPlausibleAgainstLastGood(context, currentLat, currentLng)
                        if (plausible) {
                            lat = currentLat
                            lng = currentLng
                            val storedCurrentName = currentLoc.optString("name", "").trim()
                            name = if (storedCurrentName.isNotEmpty()) {
                                storedCurrentName
                            } else {
                                WidgetLocationNameResolver.reverseGeocodeLocation(context, currentLat, currentLng)
                            }
                            // A freshly geocoded name is saved back to lastKnownCurrentLocation so
                            // later runs skip the lookup. A result equal to "Current Location" is
                            // not persisted, so the lookup is tried again next time.
                            if (storedCurrentName.isEmpty() && name != "Current Location") {
                                currentLoc.put("name", name)
                                WidgetDataModule.setWidgetData(context, "lastKnownCurrentLocation", currentLoc.toString())
                            }
                            Log.d(TAG, "📍 Using lastKnownCurrentLocation for widget $widgetId (${locationAge.toInt()}s old): $name")
                        } else {
                            Log.w(TAG, "⚠️ lastKnownCurrentLocation missing/stale for widget $widgetId (age=${locationAge.toInt()}s) - using stored coords")
                        }
                    } else {
                        Log.w(TAG, "⚠️ No lastKnownCurrentLocation for widget $widgetId - using stored coords")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "⚠️ Failed to parse lastKnownCurrentLocation for widget $widgetId: ${e.message}")
            }
        }

        // This check applies to whichever source won above: the stored coordinates, the default
        // location or the last-known current location.
        if (!WidgetLocationTrust.isUsableCoordinate(lat, lng)) {
            Log.w(TAG, "❌ Invalid coordinates for widget $widgetId (resolved)")
            return null
        }

        Log.d(TAG, "📍 Widget $widgetId location: $name ($lat, $lng), isCurrent=$isCurrent")

        Log.d(TAG, "🌐 Fetching fresh weather data for widget $widgetId: $name (forceRefresh=$isNewForceRefresh)")
        try {
            // A null result returns null without caching anything and without consuming the
            // force-refresh signal, so the same signal can be acted on in a later run.
            val freshData = fetchWeatherData(name, lat, lng, context)

            // Cache the fresh data for this widget
            if (freshData != null) {
                val freshJson = Gson().toJson(freshData)
                // Fresh data overwrites the same key read at the top of this method. That resets
                // its lastUpdate age for the next freshness check.
                WidgetDataModule.setWidgetData(context, newDataKey, freshJson)
                Log.d(TAG, "✅ Fetched and cached fresh data for widget $widgetId: ${freshData.current.temperature}°F")

                // Update lastProcessed timestamp so we don't reprocess the same signal
                if (isNewForceRefresh) {
                    // The signal is marked consumed only after a successful fetch and store, so a
                    // failed attempt leaves it pending.
                    WidgetDataModule.setWidgetData(context, lastProcessedKey, forceRefreshTimestamp.toString())
                }
            }

            return freshData
        } catch (e: Exception) {
            // Exceptions from either the fetch or the cache write end up here. In both cases the
            // previously cached data is returned if any exists.
            Log.e(TAG, "❌ Failed to fetch weather data: ${e.message}", e)
            // Return stale cached data if available
            if (cachedData != null) {
                Log.w(TAG, "⚠️ Returning stale cached data as fallback")
                return WidgetDataParser.parseWeatherData(cachedData)
            }
            return null
        }
    }

    /**
     * Check if the widget has been configured with a location, waiting briefly for
     * storage writes that are still landing when the widget boots.
     */
    private suspend fun isWidgetConfigured(context: Context, widgetId: Int?): Boolean {
        if (widgetId == null) return false

        val locationKey = "widget_${widgetId}_location"

        for (attempt in 0 until 10) {
            if (WidgetDataModule.getLocationData(context, locationKey) != null) {
                return true
            }

            if (attempt < 9) {
                delay(200L)
            }
        }

        val dataKey = "widget_${widgetId}_data"
        return WidgetDataModule.getWidgetData(context, dataKey) != null
    }
}
