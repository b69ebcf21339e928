/*
 * Renders the fixed-square Glance widget from per-widget data kept by AdaptiveWeatherRepository.
 * provideGlance resolves the platform widget id once. Inside provideContent it loads the snapshot
 * and config, may ask for a location refresh, settles the background style and then shows either
 * loading or full content. If the id cannot be resolved, every lookup is skipped as null, so the
 * widget shows loading content whose refresh tap opens the app.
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

class FixedSquareWeatherWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * Exact mode recomposes the content for each exact size the host reports.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // A failed lookup becomes null instead of throwing, so the widget still renders its
        // fallback content.
        val widgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve appWidgetId: ${e.message}", e)
            null
        }

        provideContent {
            val snapshot = widgetId?.let {
                AdaptiveWeatherRepository.loadSnapshot(
                    context = context,
                    widgetId = it,
                    kind = WeatherGlanceStorageKind.FIXED_SQUARE
                )
            }

            val config = widgetId?.let {
                AdaptiveWeatherRepository.loadConfig(
                    context = context,
                    widgetId = it,
                    kind = WeatherGlanceStorageKind.FIXED_SQUARE
                )
            }
            // Both config and snapshot are passed even when null, so the repository sees exactly
            // what this render found.
            if (widgetId != null) {
                AdaptiveWeatherRepository.maybeRequestCurrentLocationRefresh(
                    context = context,
                    widgetId = widgetId,
                    kind = WeatherGlanceStorageKind.FIXED_SQUARE,
                    config = config,
                    snapshot = snapshot
                )
            }

            val prefs = currentState<Preferences>()
            // The first non-null value wins: Glance state, then config, then snapshot, then
            // "colored"; with the state unset and a config style present, the config style is
            // used.
            val backgroundStyle = prefs[BACKGROUND_STYLE_KEY]
                ?: config?.backgroundStyle
                ?: snapshot?.backgroundStyle
                ?: "colored"

            // The copy replaces the snapshot's own style, so the content draws the resolved style
            // even when it differs from what the snapshot stored.
            val effectiveSnapshot = snapshot?.copy(backgroundStyle = backgroundStyle)
            val primaryClickAction = createOpenAppAction(context)
            // Without an id there is nothing to refresh, so the refresh tap falls back to opening
            // the app.
            val refreshAction = widgetId
                ?.let { createWidgetForceRefreshAction(it, "fixed_square") }
                ?: primaryClickAction
            // A null snapshot means no id or no stored data; loading content gets the location
            // name and style directly because there is no snapshot to carry them.
            if (effectiveSnapshot == null) {
                FixedSquareWeatherLoadingContent(
                    context = context,
                    locationName = config?.locationName,
                    openAppAction = primaryClickAction,
                    refreshAction = refreshAction,
                    backgroundStyle = backgroundStyle
                )
            } else {
                FixedSquareWeatherWidgetContent(
                    context = context,
                    snapshot = effectiveSnapshot,
                    openAppAction = primaryClickAction,
                    refreshAction = refreshAction
                )
            }
        }
    }

    companion object {
        private const val TAG = "FixedSquareWeatherWidget"

        /**
         * Stored in the widget's Glance preferences state, where it overrides the config and
         * snapshot styles.
         */
        val BACKGROUND_STYLE_KEY = stringPreferencesKey("fixed_square_background_style")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("fixed_square_data_update_timestamp")
    }
}
