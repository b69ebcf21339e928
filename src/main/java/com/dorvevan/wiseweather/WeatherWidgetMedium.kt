/*
 * Provides the medium weather home-screen widget through Glance. Each render resolves the platform
 * widget id and loads weather data before composing. Loading is needed first because the content
 * block is composable and cannot suspend. loadOrFetchWeatherData returns the per-widget cached
 * data from WidgetDataModule when that data is fresh and no force refresh is pending. Otherwise it
 * resolves coordinates from the widget's stored location, fetches new data and writes the result
 * back under the same key. Inside provideContent, the subscription state, background style and
 * size are read on each composition to choose one of three views: an empty tappable box, the
 * upgrade view, or MediumWidgetView.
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
import androidx.glance.LocalSize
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
import org.json.JSONObject

/**
 * Each placed medium widget is rendered by one instance of this class, keyed by its GlanceId.
 */
class WeatherWidgetMedium : GlanceAppWidget() {

    /**
     * This state definition makes currentState<Preferences>() in provideContent read the
     * per-widget preference store that holds BACKGROUND_STYLE_KEY.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * In responsive mode, Glance composes the content once for each listed size and the launcher
     * shows the best fit. As a result, LocalSize.current inside the content is one of these three
     * sizes, not the widget's exact size.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            COMPACT_SIZE,
            MEDIUM_SIZE,
            EXPANDED_SIZE
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val renderStartTime = System.currentTimeMillis()
        Log.d(TAG, "🎨 provideGlance called at $renderStartTime - rendering medium widget")

        // ✅ Fetch widget data BEFORE provideContent
        val widgetId = try {
            // When the GlanceId cannot be mapped to an int id, widgetId becomes null. In that case
            // the load returns null at once and the render falls through to the empty view.
            val manager = GlanceAppWidgetManager(context)
            val retrievedId = manager.getAppWidgetId(id)
            Log.d(TAG, "🆔 Medium Widget ID retrieved: $retrievedId for GlanceId: $id")
            retrievedId
        } catch (e: Exception) {
            Log.e(TAG, "❌ Could not get widget ID: ${e.message}", e)
            null
        }
        
        // asyncData is captured once per provideGlance call, so recompositions inside
        // provideContent reuse it and do not fetch again.
        val asyncData = loadOrFetchWeatherData(context, widgetId)

        provideContent {
            // Read the latest subscription snapshot fresh each render.
            val currentIsPro = WidgetSubscriptionReader.readLatest(
                context = context,
                logTag = "WeatherWidgetMedium",
                null,
                includeWidgetWeatherDataFromPrefs = true
            ).isPro

            // Fall back to the widget's stored data when nothing was loaded
            val widgetData = asyncData ?: if (widgetId != null) {
                // This reads the same widget_<id>_data key that loadOrFetchWeatherData reads and
                // writes. A null parse result is treated like a missing entry.
                val dataKey = "widget_${widgetId}_data"
                val dataString = WidgetDataModule.getWidgetData(context, dataKey)
                if (dataString != null) WidgetDataParser.parseWeatherData(dataString) else null
            } else {
                null
            }
            
            val hasData = widgetData != null

            Log.d(TAG, "📱 Widget $widgetId - isPro=$currentIsPro, hasData=$hasData")

            // Read background preference from widget state
            val prefs = currentState<Preferences>()
            // A missing value, or any value other than "transparent", gives the colored
            // background.
            val backgroundStyle = prefs[BACKGROUND_STYLE_KEY] ?: "colored"
            val useTransparentBackground = backgroundStyle == "transparent"
            
            Log.d(TAG, "🎨 provideContent for widget $widgetId: background=$backgroundStyle, hasData=$hasData")

            // Determine if we're in a compact size
            val widgetSize = LocalSize.current
            // For example, the 220×130 compact size is narrower than 260 dp and counts as compact.
            // The 300×150 and 340×170 sizes pass both checks and do not.
            val isCompact = widgetSize.width < 260.dp || widgetSize.height < 140.dp

            GlanceTheme {
                // The same action is the tap target in all three branches below.
                val openAppAction = createOpenAppActionMedium(context)

                // A widget with no data must not present the upgrade screen.
                // Render a tap-to-open empty view instead.
                if (!hasData) {
                    // The transparent box fills the whole widget, so a tap anywhere on it opens
                    // the app.
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .background(ColorProvider(Color.Transparent))
                            .clickable(openAppAction)
                    ) {
                        // Intentionally empty
                    }
                } else if (!currentIsPro) {
                    // Hide weather data when not Pro - show upgrade widget
                    UpgradeWidgetView(
                        context = context,
                        widgetSize = "Medium",
                        reconfigureAction = openAppAction,
                        isTransparent = useTransparentBackground
                    )
                } else {
                    // Show full medium widget with scaled layout
                    MediumWidgetView(
                        context = context,
                        data = widgetData,
                        reconfigureAction = openAppAction,
                        isTransparent = useTransparentBackground,
                        isCompact = isCompact
                    )
                }
            }
        }
    }

    /**
     * The steps run in this order: force-refresh check, cache read with retries, location read
     * with retries, optional swap of current-location coordinates, coordinate check, fetch, then
     * store. It returns null when there is no id, when there is neither a location nor usable
     * cached data, when the location JSON cannot be parsed, or when the coordinates are unusable.
     * It also returns null when the fetch yields nothing, and when it throws and no cached string
     * exists.
     */
    private suspend fun loadOrFetchWeatherData(context: Context, widgetId: Int?): WidgetWeatherData? {
        if (widgetId == null) {
            Log.w(TAG, "⚠️ Medium Widget ID is null, cannot load data")
            return null
        }
        
        // This is the current time in epoch seconds as a Double, the same unit as the stored
        // timestamps it is compared against.
        val now = System.currentTimeMillis() / 1000.0
        val dataKey = "widget_${widgetId}_data"
        val locKey = "widget_${widgetId}_location"
        val lastProcessedKey = "widget_${widgetId}_lastProcessedForceRefreshTimestamp"

        // A force refresh counts only if its timestamp is positive, differs from the last one this
        // widget handled, and is at most 300 s old. For example, a request at 1000 with now at
        // 1200 and lastProcessed at 0 is honoured. After a successful fetch, lastProcessed becomes
        // 1000, so a render at 1250 sees no pending request.
        val latestForceRefresh = WidgetDataModule.getWidgetData(context, "forceRefreshTimestamp")?.toDoubleOrNull() ?: 0.0
        val lastProcessed = WidgetDataModule.getWidgetData(context, lastProcessedKey)?.toDoubleOrNull() ?: 0.0
        val isForceRefreshRequested = latestForceRefresh > 0 && latestForceRefresh != lastProcessed && (now - latestForceRefresh <= 300.0)

        // The timestamp key is shared by all widgets. Once a request is more than 300 s old, the
        // key is reset to "0", so the request can never trigger a fetch later.
        if (latestForceRefresh > 0 && (now - latestForceRefresh > 300.0)) {
             WidgetDataModule.setWidgetData(context, "forceRefreshTimestamp", "0")
        }

        // 1. Try to use cached data (retry while it is not yet visible)
        var dataString: String? = null
        // The loop makes up to 15 reads spaced 150 ms apart, with no wait after the last read.
        // When no cache ever appears, the total wait is at most 14 × 150 = 2100 ms.
        for (i in 0 until 15) {
            dataString = WidgetDataModule.getWidgetData(context, dataKey)
            if (dataString != null) {
                Log.d(TAG, "📦 Found cached data for medium widget $widgetId on attempt ${i + 1}")
                break
            }
            val delayTime = 150L
            if (i < 14) kotlinx.coroutines.delay(delayTime)
        }
        
        val cachedData = dataString?.let { WidgetDataParser.parseWeatherData(it) }
        
        if (cachedData != null) {
            // A missing or unparseable lastUpdate makes the age Double.MAX_VALUE, which always
            // counts as stale. For example, data 960 s old exceeds the 900 s limit and causes a
            // fetch.
            val cacheAge = WidgetTimeUtils.epochSecondsFromIso(cachedData.lastUpdate)?.let { now - it } ?: Double.MAX_VALUE
            val isStale = cacheAge > CACHE_FRESHNESS_SECONDS
            
            if (!isForceRefreshRequested && !isStale) {
                Log.d(TAG, "✅ Using fresh cached data for medium widget $widgetId (age=${cacheAge.toInt()}s)")
                return cachedData
            } else {
                Log.d(TAG, "🔄 Cached data stale or force refresh for medium widget $widgetId (age=${cacheAge.toInt()}s, force=$isForceRefreshRequested) - fetching")
            }
        } else if (dataString != null) {
            // Because cachedData stays null here, the no-location branch below returns null
            // instead of this entry. The exception fallback at the end parses the string again.
            Log.w(TAG, "⚠️ Failed to parse cached widget data for medium widget $widgetId")
        }

        // 2. Read location from widget data (retry up to 10 times if missing)
        var locationDataStr: String? = null
        // The loop makes up to 10 reads spaced 200 ms apart, so it waits at most 9 × 200 = 1800
        // ms.
        for (i in 0 until 10) {
            locationDataStr = WidgetDataModule.getLocationData(context, locKey)
            if (locationDataStr != null) {
                Log.d(TAG, "📍 Found location data for medium widget $widgetId on attempt ${i + 1}")
                break
            }
            // Short delay before the next attempt
            val delayTime = 200L
            if (i < 9) {
                Log.d(TAG, "⏳ Location data not yet visible for medium widget $widgetId (attempt ${i + 1}), retrying...")
                kotlinx.coroutines.delay(delayTime)
            }
        }
        
        // With no location to fetch for, cached data that is stale or under a force refresh is
        // still returned rather than nothing.
        if (locationDataStr == null) {
            if (cachedData != null) {
                return cachedData
            }
            Log.w(TAG, "❌ No location configured for medium widget $widgetId after 10 attempts")
            return null
        }

        // Location text that cannot be parsed returns null, even when cached data was found above.
        val locationJson = try {
            JSONObject(locationDataStr)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to parse location JSON: ${e.message}")
            return null
        }
        // Missing fields default to 0.0 coordinates and the name "Unknown". The coordinates are
        // validated by the isUsableCoordinate check before any fetch.
        var lat = locationJson.optDouble("latitude", 0.0)
        var lon = locationJson.optDouble("longitude", 0.0)
        var locationName = locationJson.optString("name", "Unknown")
        val isCurrentLocation = locationJson.optBoolean("isCurrent", false)

        // Only locations flagged isCurrent are substituted. Fixed locations keep their stored
        // coordinates.
        if (isCurrentLocation) {
            try {
                // The app-wide setting is trimmed and lowercased, and a missing value counts as
                // "true". Only an explicit false switches the widget to the default location.
                val useCurrentLocation = WidgetDataModule
                    .getWidgetData(context, "appUseCurrentLocation")
                    ?.trim()
                    ?.lowercase()
                    ?: "true"

                if (useCurrentLocation == "false") {
                    val defaultJson = WidgetDataModule.getWidgetData(context, "lastKnownDefaultLocation")
                    if (defaultJson != null) {
                        val defaultLoc = org.json.JSONObject(defaultJson)
                        val defaultLatitude = defaultLoc.optDouble("latitude", 0.0)
                        val defaultLongitude = defaultLoc.optDouble("longitude", 0.0)
                        val defaultName = defaultLoc.optString("name", "Default Location").trim()

                        // When the default location is accepted, the widget's stored location is
                        // rewritten with isCurrent false. Later loads for this widget then skip
                        // this whole branch.
                        if (WidgetLocationTrust.isUsableCoordinate(defaultLatitude, defaultLongitude)) {
                            lat = defaultLatitude
                            lon = defaultLongitude
                            locationName = if (defaultName.isNotEmpty()) defaultName else "Default Location"

                            val updatedLoc = org.json.JSONObject().apply {
                                put("id", "default_location")
                                put("name", locationName)
                                put("latitude", lat)
                                put("longitude", lon)
                                put("isCurrent", false)
                            }
                            WidgetDataModule.setLocationData(context, locKey, updatedLoc.toString())
                            Log.d(TAG, "📍 Current Location disabled: switched medium widget $widgetId to default location: $locationName")
                        }
                    }
                } else {
                val lastKnownLocationJson = WidgetDataModule.getWidgetData(context, "lastKnownCurrentLocation")
                if (lastKnownLocationJson != null) {
                    val lastKnown = org.json.JSONObject(lastKnownLocationJson)
                    val lastKnownLat = lastKnown.optDouble("latitude", 0.0)
                    val lastKnownLon = lastKnown.optDouble("longitude", 0.0)
                    val lastKnownTimestamp = lastKnown.optDouble("timestamp", 0.0)
                    // A missing timestamp gives an age of MAX_VALUE, which fails the 1800 s limit
                    // below. For example, a fix taken 600 s ago passes the age test.
                    val lastKnownAge = if (lastKnownTimestamp > 0) now - lastKnownTimestamp else Double.MAX_VALUE

                    // Use the cached current location only if its coordinates are valid,
                    // it is at most 30 minutes old and plausible against the last good location.
                    if (WidgetLocationTrust.isUsableCoordinate(lastKnownLat, lastKnownLon) &&
                        lastKnownAge <= 1800 &&
                        WidgetLocationTrust.isPlausibleAgainstLastGood(context, lastKnownLat, lastKnownLon)) {
                        lat = lastKnownLat
                        lon = lastKnownLon

                        // Prefer cached name; fall back to reverse geocode only if missing.
                        val cachedName = lastKnown.optString("name", "").trim()
                        // A geocoded result equal to "Current Location" is shown but not saved, so
                        // geocoding runs again on the next load.
                        locationName = if (cachedName.isNotEmpty()) {
                            cachedName
                        } else {
                            val geocoded = WidgetLocationNameResolver
                                .reverseGeocodeLocation(context, lat, lon)
                            if (geocoded != "Current Location") {
                                // Persist the resolved name
                                lastKnown.put("name", geocoded)
                                WidgetDataModule.setWidgetData(context, "lastKnownCurrentLocation", lastKnown.toString())
                            }
                            geocoded
                        }

                        Log.d(TAG, "📍 Using lastKnownCurrentLocation for medium widget $widgetId (${lastKnownAge.toInt()}s old): $locationName")
                    } else {
                        Log.w(TAG, "⚠️ lastKnownCurrentLocation missing/stale for medium widget $widgetId (age=${lastKnownAge.toInt()}s) - using stored coords")
                    }
                } else {
                    // No cached location - use stored coordinates from location data
                    Log.w(TAG, "⚠️ No lastKnownCurrentLocation for medium widget $widgetId - using stored coords")
                }
            }
            } catch (e: Exception) {
                // Any exception here, including malformed JSON in either stored entry, keeps
                // whatever lat, lon and name were already assigned. Processing then continues to
                // the coordinate check.
                Log.w(TAG, "⚠️ Failed to parse lastKnownCurrentLocation for medium widget $widgetId: ${e.message}")
            }
        }

        // Final coordinate validation after possible overrides and fallbacks.
        if (!WidgetLocationTrust.isUsableCoordinate(lat, lon)) {
            Log.w(TAG, "❌ Invalid coordinates for medium widget $widgetId (resolved)")
            return null
        }

        Log.d(TAG, "📍 Medium Widget $widgetId location: $locationName ($lat, $lon), isCurrent=$isCurrentLocation")
        Log.d(TAG, "🌐 Fetching fresh weather data for medium widget $widgetId: $locationName (forceRefresh=$isForceRefreshRequested)")

        // A null result from fetchWeatherData is returned as is, leaving the cache and the
        // force-refresh marker untouched. Only a thrown exception leads to the cached fallback.
        try {
            // Fetch weather data directly from API
            val freshData = fetchWeatherData(
                locationName = locationName,
                latitude = lat,
                longitude = lon,
                context = context
            )
            
            // Store the fresh data for future use
            if (freshData != null) {
                // The data is stored under the same key that is read at the start, so the next
                // render within 15 minutes can take the fresh-cache path.
                val jsonData = com.google.gson.Gson().toJson(freshData)
                WidgetDataModule.setWidgetData(context, dataKey, jsonData)
                Log.d(TAG, "✅ Fetched and cached fresh data for medium widget $widgetId: ${freshData.current.temperature}°F")

                // Mark force refresh as processed
                if (isForceRefreshRequested) {
                    // The request is recorded only after a successful fetch. If the fetch fails,
                    // the request stays pending and is retried within its 300 s window.
                    WidgetDataModule.setWidgetData(context, lastProcessedKey, latestForceRefresh.toString())
                }
            }
            
            return freshData
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch weather data: ${e.message}", e)
            // Fallback to cache if fetch failed
            if (dataString != null) {
                Log.w(TAG, "⚠️ Returning stale cached data as fallback")
                // This returns the cached text whatever its age, and the parse can still yield
                // null.
                return WidgetDataParser.parseWeatherData(dataString)
            }
            return null
        }
    }

    /**
     * The three DpSizes feed SizeMode.Responsive. The compact test in provideGlance, width below
     * 260 dp or height below 140 dp, matches only the smallest of them.
     */
    companion object {
        const val WIDGET_DATA_KEY = "widgetWeatherData"
        private const val TAG = "WeatherWidgetMedium"
        /**
         * This key lives in each widget's own Glance preferences, not in WidgetDataModule. Only
         * the value "transparent" changes the rendering.
         */
        val BACKGROUND_STYLE_KEY = stringPreferencesKey("background_style")

        // Key for the data update timestamp
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")

        // 15-minute freshness check for cached widget data
        private const val CACHE_FRESHNESS_SECONDS = 15 * 60L

        // Compact: smallest usable size
        private val COMPACT_SIZE = DpSize(220.dp, 130.dp)
        // Medium
        private val MEDIUM_SIZE = DpSize(300.dp, 150.dp)
        // Expanded: larger display
        private val EXPANDED_SIZE = DpSize(340.dp, 170.dp)
    }
}
