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
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.dorvevan.wiseweather.widgets.v2.createWidgetForceRefreshAction
import com.google.gson.Gson

class SpaceWeatherWidget : GlanceAppWidget() {
    
    /**
     * This state definition lets currentState<Preferences>() read BACKGROUND_OPTION_KEY and
     * DATA_UPDATE_TIMESTAMP_KEY.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Exact mode gives LocalSize the real widget size, which the compact check depends on.
     */
    override val sizeMode = SizeMode.Exact
    
    companion object {
        private const val TAG = "SpaceWeatherWidget"
        
        // Widget data key
        const val WIDGET_DATA_KEY = "spaceWeatherData"
        
        // Widget sizes
        private val SMALL_SIZE = DpSize(150.dp, 150.dp)
        private val COMPACT_SIZE = DpSize(130.dp, 120.dp)
        
        // Preference keys
        val BACKGROUND_OPTION_KEY = stringPreferencesKey("background_option")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")
    }
    
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        Log.d(TAG, "🎨 provideGlance called at ${System.currentTimeMillis()} - rendering space weather widget")
        
        // Get the widget ID from GlanceId for reliable force refresh
        val appWidgetId = try {
            val glanceAppWidgetManager = GlanceAppWidgetManager(context)
            val widgetId = glanceAppWidgetManager.getAppWidgetId(id)
            Log.d(TAG, "🆔 Space Weather Widget ID retrieved: $widgetId for GlanceId: $id")
            widgetId
        } catch (e: Exception) {
            Log.e(TAG, "❌ Could not get widget ID: ${e.message}", e)
            null
        }
        
        // Fetch data, falling back to the stored data
        val widgetData = loadOrFetchSpaceWeatherData(context)
        
        // Data is loaded once, before composition starts. Recompositions reuse this widgetData and
        // never fetch again.
        provideContent {
            // Detect widget size for layout adaptation
            val currentSize = LocalSize.current
            // The layout is compact if either dimension is below its limit. For example, 250x180
            // dp is compact because the height is under 190 dp.
            val isCompactSize = currentSize.width < 240.dp || currentSize.height < 190.dp
            
            // Check subscription status
            val isPro = WidgetSubscriptionReader.readLatest(context, "SpaceWeatherWidget", null, true).isPro
            Log.d(TAG, "📱 Space weather widget - isPro=$isPro, hasData=${widgetData != null}")
            
            // Get the background option and the last data update timestamp
            val currentPreferences = currentState<Preferences>()
            // "KP Nebula" is used when no background has been chosen.
            val backgroundOptionKey = currentPreferences[BACKGROUND_OPTION_KEY] ?: "KP Nebula"
            val backgroundOption = SpaceWeatherBackgroundOption.fromString(backgroundOptionKey)
            val lastUpdateTimestamp = currentPreferences[DATA_UPDATE_TIMESTAMP_KEY]
            
            Log.d(TAG, "🎨 provideContent for space weather widget: background=$backgroundOptionKey")
            
            GlanceTheme() {
                val openAppAction = createOpenAppActionSpace(context)
                // Without a widget ID, the refresh tap opens the app instead.
                val forceRefreshAction = appWidgetId?.let { 
                    createWidgetForceRefreshAction(it, "space_small")
                } ?: openAppAction // Fallback to open app if widget ID unavailable
                
                // No data is checked before the subscription, so the unconfigured view appears
                // whatever isPro is. In the later branches widgetData is smart-cast to non-null.
                when {
                    // Show unconfigured state if no data
                    widgetData == null -> {
                        UnconfiguredSpaceWeatherWidgetView(
                            openAppAction = openAppAction,
                            refreshAction = forceRefreshAction
                        )
                    }
                    
                    // Check subscription after we know we have data
                    !isPro -> {
                        SpaceWeatherProWallView(
                            reconfigureAction = openAppAction,
                            refreshAction = forceRefreshAction,
                            backgroundOption = backgroundOption,
                            kpIndex = widgetData.kpIndex,
                            compact = isCompactSize
                        )
                    }
                    
                    else -> {
                        // Show normal content
                        SpaceWeatherContentView(
                            context = context,
                            data = widgetData,
                            reconfigureAction = openAppAction,
                            refreshAction = forceRefreshAction,
                            backgroundOption = backgroundOption,
                            isWidgetSmall = isCompactSize
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Fetch space weather data, forcing a refresh when a recent, unprocessed force refresh
     * was requested. Falls back to the stored data unless a force refresh failed.
     */
    private suspend fun loadOrFetchSpaceWeatherData(context: Context): SpaceWeatherWidgetData? {
        // Check if this is a force refresh request
        val currentForceRefreshTimestamp = System.currentTimeMillis() / 1000.0
        val forceRefreshTimestampStr = WidgetDataModule.getWidgetData(context, "forceRefreshSpaceWeatherTimestamp")
        // A missing or unparsable value becomes 0.0, which means no force refresh was requested.
        val forceRefreshTimestamp = forceRefreshTimestampStr?.toDoubleOrNull() ?: 0.0
        
        // Check if this timestamp has already been processed
        val lastProcessedTimestampStr = WidgetDataModule.getWidgetData(context, "spaceWeather_lastProcessedForceRefreshTimestamp")
        // A missing value becomes 0.0. A pending request with a nonzero timestamp can never match
        // it, so it will be treated as unprocessed.
        val lastProcessedTimestamp = lastProcessedTimestampStr?.toDoubleOrNull() ?: 0.0
        
        // Check if the timestamp is recent enough (within 30 seconds) to trigger a force refresh
        val isRecentForceRefresh = if (forceRefreshTimestamp > 0.0) {
            // Timestamps are in seconds since the epoch. A request stored at 1000.0 and read at
            // 1025.5 is 25.5 s old, so it still counts as recent; at exactly 30.0 s it is still
            // recent.
            currentForceRefreshTimestamp - forceRefreshTimestamp <= 30.0
        } else {
            false
        }
        
        // Clear a stale force refresh timestamp
        if (forceRefreshTimestamp > 0.0 && currentForceRefreshTimestamp - forceRefreshTimestamp > 30.0) {
            // Only requests older than 30 s are reset. Later renders then parse "0" as 0.0 and
            // never treat it as a pending request.
            WidgetDataModule.setWidgetData(context, "forceRefreshSpaceWeatherTimestamp", "0")
        }
        
        // Check if we have existing data
        val existingWidgetData = WidgetDataModule.getWidgetData(context, "space_weather_data")
        val existingData = existingWidgetData?.let { SpaceWeatherDataParser.parseSpaceWeatherData(it) }
        
        // Force a fresh fetch only for a recent force refresh request whose timestamp hasn't been processed yet
        val shouldFetchFreshData = forceRefreshTimestamp > 0.0 && isRecentForceRefresh && forceRefreshTimestamp != lastProcessedTimestamp
        
        // If a forced fetch fails or throws, the result is null, not the stored data. The widget
        // then shows the unconfigured view instead of stale values.
        try {
            // Always fetch; force only when a recent force refresh is pending
            val freshData = SpaceWeatherDataFetcher.fetchSpaceWeatherData(context, shouldFetchFreshData)
            
            // If we got fresh data, save it
            if (freshData != null) {
                val gson = Gson()
                val jsonString = gson.toJson(freshData)
                WidgetDataModule.setWidgetData(context, "space_weather_data", jsonString)
                
                // Update the last processed timestamp if this was a force refresh
                if (shouldFetchFreshData) {
                    // The request is marked processed only after a forced fetch returns data. A
                    // failed forced fetch stays pending and is retried on the next render within
                    // the 30 s window.
                    WidgetDataModule.setWidgetData(context, "spaceWeather_lastProcessedForceRefreshTimestamp", forceRefreshTimestamp.toString())
                }
            }
            
            // Return fresh data if available, otherwise return existing data
            return freshData ?: if (shouldFetchFreshData) null else existingData // For force refresh with failed fetch, set to null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to fetch space weather data: ${e.message}", e)
            // For force refresh, return null on failure; otherwise return existing data
            return if (shouldFetchFreshData) null else existingData
        }
    }
}
