/*
 * Renders a medium home-screen widget for space weather data, gated on a Pro subscription.
 * provideGlance looks up the platform widget ID and loads the data once. It then composes one of
 * three views: unconfigured, paywall or full, chosen by whether data exists and by the
 * subscription snapshot. Loading gives priority to a force-refresh timestamp kept through
 * WidgetDataModule, which is honored once, within 30 seconds of being set. Fetched data is cached
 * as JSON under "space_weather_data", and that cache is the fallback for ordinary loads. The
 * background choice comes from the widget's Glance preferences state.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.util.Log
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceTheme
import androidx.glance.GlanceId
import androidx.glance.LocalSize
import androidx.glance.currentState
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.dorvevan.wiseweather.widgets.v2.createWidgetForceRefreshAction
import com.google.gson.Gson

/**
 * Space Weather Medium Widget (Glance-based)
 */
class SpaceWeatherWidgetMedium : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Exact mode makes LocalSize report the widget's real size, which the isCompact check relies
     * on.
     */
    override val sizeMode = SizeMode.Exact

    companion object {
        private const val TAG = "SpaceWeatherWidgetMedium"
        private val COMPACT_SIZE = DpSize(220.dp, 130.dp)
        private val MEDIUM_SIZE = DpSize(300.dp, 150.dp)
        private val EXPANDED_SIZE = DpSize(340.dp, 170.dp)
        val BACKGROUND_OPTION_KEY = stringPreferencesKey("background_option")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")
        const val WIDGET_DATA_KEY = "spaceWeatherData"
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val provideGlanceStartTime = System.currentTimeMillis()
        Log.d(TAG, "🎨 provideGlance called at $provideGlanceStartTime - rendering medium space weather widget")

        // Stays null if the lookup throws, in which case refreshAction falls back to the open-app
        // action.
        var widgetId: Int? = null
        try {
            val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
            widgetId = appWidgetId
            Log.d(TAG, "🆔 Medium Space Weather Widget ID retrieved: $appWidgetId for GlanceId: $id")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Could not get widget ID: ${e.message}", e)
        }

        // Fetched before provideContent, so composition reuses this captured value instead of
        // triggering a fetch.
        val data = loadOrFetchSpaceWeatherData(context)

        provideContent {
            val size = LocalSize.current
            // Either dimension below its threshold counts, e.g. 300x130 dp is compact because 130
            // < 140.
            val isCompact = size.width < 260.dp || size.height < 140.dp

            val subscriptionSnapshot = WidgetSubscriptionReader.readLatest(
                context,
                TAG,
                null,
                includeWidgetWeatherDataFromPrefs = true
            )
            val isPro = subscriptionSnapshot.isPro

            Log.d(TAG, "📱 Medium space weather widget - isPro=$isPro, hasData=${data != null}")

            val prefs = currentState<Preferences>()
            // "KP Nebula" is used when no background has been saved for this widget.
            val backgroundOptionString = prefs[BACKGROUND_OPTION_KEY] ?: "KP Nebula"
            val backgroundOption = SpaceWeatherBackgroundOption.fromString(backgroundOptionString)

            Log.d(TAG, "🎨 provideContent for medium space weather widget: background=$backgroundOptionString")

            GlanceTheme {
                val openAppAction = createOpenAppActionSpaceMedium(context)
                val refreshAction = widgetId?.let { createWidgetForceRefreshAction(it, "space_medium") } ?: openAppAction

                // Missing data is checked first, so an unconfigured widget never shows the
                // paywall; non-Pro users get only the Kp index.
                when {
                    data == null -> UnconfiguredMediumSpaceWeatherWidgetView(openAppAction, refreshAction)
                    !isPro -> SpaceWeatherProWallView(
                        reconfigureAction = openAppAction,
                        refreshAction = refreshAction,
                        backgroundOption = backgroundOption,
                        kpIndex = data.kpIndex,
                        compact = isCompact
                    )
                    else -> SpaceWeatherMediumView(
                        context = context,
                        data = data,
                        reconfigureAction = openAppAction,
                        refreshAction = refreshAction,
                        backgroundOption = backgroundOption,
                        showQuickActions = isCompact
                    )
                }
            }
        }
    }

    /**
     * Returns freshly fetched data when available. On an ordinary load it falls back to the cached
     * JSON, but during a pending forced refresh it returns null rather than stale data.
     */
    private suspend fun loadOrFetchSpaceWeatherData(context: Context): SpaceWeatherWidgetData? {
        // Time in seconds, since the stored timestamps are subtracted from it and compared against
        // 30.
        val currentTime = System.currentTimeMillis() / 1000.0

        val forceRefreshTimestampString = WidgetDataModule.getWidgetData(context, "forceRefreshSpaceWeatherTimestamp")
        val forceRefreshTimestamp = forceRefreshTimestampString?.toDoubleOrNull() ?: 0.0

        val lastProcessedKey = "spaceWeather_lastProcessedForceRefreshTimestamp"
        val lastProcessedTimestampString = WidgetDataModule.getWidgetData(context, lastProcessedKey)
        val lastProcessedTimestamp = lastProcessedTimestampString?.toDoubleOrNull() ?: 0.0

        // MAX_VALUE when no request exists, so the 30-second window can never match.
        val timeSinceForceRefresh = if (forceRefreshTimestamp > 0) currentTime - forceRefreshTimestamp else Double.MAX_VALUE
        // Example: request stored as 1000.0, now 1012.0, last processed 0.0, so this is true;
        // after a successful fetch, last processed becomes 1000.0 and later calls stop forcing.
        val forceFetch = forceRefreshTimestamp > 0 &&
            (forceRefreshTimestamp != lastProcessedTimestamp) &&
            (timeSinceForceRefresh <= 30)

        // A request older than 30 seconds is reset to "0" so it is ignored from then on.
        if (forceRefreshTimestamp > 0 && timeSinceForceRefresh > 30) {
            WidgetDataModule.setWidgetData(context, "forceRefreshSpaceWeatherTimestamp", "0")
        }

        val cachedData = WidgetDataModule.getWidgetData(context, "space_weather_data")
        // Cache is parsed before fetching so it can serve as the fallback below.
        var parsed = cachedData?.let { SpaceWeatherDataParser.parseSpaceWeatherData(it) }

        return try {
            val fetched = SpaceWeatherDataFetcher.fetchSpaceWeatherData(context, forceFetch)
            if (fetched != null) {
                val gson = Gson()
                val json = gson.toJson(fetched)
                WidgetDataModule.setWidgetData(context, "space_weather_data", json)
                if (forceFetch) {
                    // Marked processed only on success, so a forced fetch that returns null can be
                    // retried while still inside the window.
                    WidgetDataModule.setWidgetData(context, lastProcessedKey, forceRefreshTimestamp.toString())
                }
                fetched
            } else if (forceFetch) {
                null
            } else {
                parsed
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch space weather data (medium): ${e.message}", e)
            // Exceptions follow the same rule: forced refresh yields null, otherwise the cached
            // data.
            if (forceFetch) null else parsed
        }
    }
}
