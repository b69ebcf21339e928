/*
 * Renders the fixed-strip weather widget from a per-widget snapshot and config held by
 * AdaptiveWeatherRepository. provideGlance first resolves the platform widget id. Inside the
 * composition it loads the snapshot and config, may ask for a current-location refresh, picks a
 * background style, and builds the tap actions. Loading content shows until a snapshot exists.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.dorvevan.wiseweather.createOpenAppAction

class FixedStripWeatherWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition
    /**
     * Exact size mode composes the content for each exact size the host reports.
     */
    override val sizeMode = SizeMode.Exact

    companion object {
        private const val TAG = "FixedStripWeatherWidget"

        /**
         * These keys live in the widget's Glance preferences state; BACKGROUND_STYLE_KEY is read
         * below as the top-priority style source.
         */
        val DATA_UPDATE_TIMESTAMP_KEY: Preferences.Key<String> = stringPreferencesKey("fixed_strip_data_update_timestamp")
        val BACKGROUND_STYLE_KEY: Preferences.Key<String> = stringPreferencesKey("fixed_strip_background_style")
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If the lookup throws, the id becomes null. Every repository call is then skipped and the
        // widget shows loading content.
        val appWidgetId: Int? = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve appWidgetId: ${e.message}", e)
            null
        }

        provideContent {
            val snapshot = appWidgetId?.let {
                AdaptiveWeatherRepository.loadSnapshot(
                    context,
                    it,
                    WeatherGlanceStorageKind.FIXED_STRIP
                )
            }
            val config = appWidgetId?.let {
                AdaptiveWeatherRepository.loadConfig(
                    context,
                    it,
                    WeatherGlanceStorageKind.FIXED_STRIP
                )
            }
            // This gets the config and snapshot just loaded, either of which may be null, and its
            // result is not used.
            appWidgetId?.let {
                AdaptiveWeatherRepository.maybeRequestCurrentLocationRefresh(
                    context,
                    it,
                    WeatherGlanceStorageKind.FIXED_STRIP,
                    config,
                    snapshot
                )
            }
            val preferences = currentState<Preferences>()
            // The style is chosen in this order: Glance state, then config, then snapshot, then
            // "colored". For example, with no state value and a config style set, the config style
            // wins even if the snapshot holds a different one.
            val backgroundStyle = preferences[BACKGROUND_STYLE_KEY]
                ?: config?.backgroundStyle
                ?: snapshot?.backgroundStyle
                ?: "colored"

            val openAppAction = createOpenAppAction(context)
            // Refresh taps open the app instead when there is no widget id or
            // createWidgetForceRefreshAction returns null.
            val refreshAction = appWidgetId?.let {
                createWidgetForceRefreshAction(it, "fixed_strip") ?: openAppAction
            } ?: openAppAction

            if (snapshot == null) {
                FixedStripWeatherLoadingContent(
                    context = context,
                    location = config?.locationName,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction,
                    backgroundStyle = backgroundStyle
                )
            } else {
                FixedStripWeatherWidgetContent(
                    context = context,
                    snapshot = snapshot.copy(backgroundStyle = backgroundStyle),
                    openAppAction = openAppAction,
                    refreshAction = refreshAction
                )
            }
        }
    }
}
