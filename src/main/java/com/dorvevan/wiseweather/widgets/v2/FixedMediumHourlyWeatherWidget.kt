/*
 * Draws an hourly forecast app widget from the snapshot and config stored under the
 * FIXED_MEDIUM_HOURLY kind, the same storage the refresh worker writes. provideGlance resolves the
 * platform widget id once, then reads the snapshot, config, subscription status and Glance
 * preference state inside the composition. Background style and forecast type are taken from
 * preference state first, then config, then fixed defaults. The result is a loading view when
 * there is no snapshot, an upgrade view for non-subscribers, or the full forecast.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.util.Log
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import com.dorvevan.wiseweather.UpgradeWidgetView
import com.dorvevan.wiseweather.WidgetSubscriptionReader
import com.dorvevan.wiseweather.createOpenAppAction

class FixedMediumHourlyWeatherWidget : GlanceAppWidget() {
    companion object {
        private const val TAG = "FixedMediumHourlyWidget"

        // Responsive size buckets offered to the launcher.
        private val SIZE_ROW1_A = DpSize(280.dp, 40.dp)
        private val SIZE_ROW1_B = DpSize(360.dp, 40.dp)
        private val SIZE_RESIZE_MIN_80 = DpSize(280.dp, 80.dp)
        private val SIZE_RESIZE_MIN_A = DpSize(280.dp, 88.dp)
        private val SIZE_RESIZE_MIN_B = DpSize(320.dp, 92.dp)
        private val SIZE_RESIZE_MIN_C = DpSize(360.dp, 86.dp)
        private val SIZE_RESIZE_MIN_C2 = DpSize(360.dp, 94.dp)
        private val SIZE_RESIZE_MIN_D = DpSize(400.dp, 96.dp)
        private val SIZE_NARROW_SHORT = DpSize(280.dp, 108.dp)
        private val SIZE_NARROW = DpSize(320.dp, 112.dp)
        private val SIZE_BALANCED = DpSize(360.dp, 118.dp)
        private val SIZE_WIDE = DpSize(400.dp, 124.dp)
        private val SIZE_TALL_A = DpSize(360.dp, 152.dp)
        private val SIZE_TALL_B = DpSize(400.dp, 176.dp)

        /**
         * These keys live in each widget's Glance preference state and take priority over the
         * stored config when provideGlance resolves the style and forecast type.
         */
        val BACKGROUND_STYLE_KEY = stringPreferencesKey("fixed_medium_hourly_background_style")
        val FORECAST_TYPE_KEY = stringPreferencesKey("fixed_medium_hourly_forecast_type")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("fixed_medium_hourly_data_update_timestamp")
    }

    /**
     * Preferences-backed state is what lets currentState<Preferences>() in provideGlance read the
     * keys above.
     */
    override val stateDefinition: PreferencesGlanceStateDefinition = PreferencesGlanceStateDefinition

    /**
     * In responsive mode Glance composes the content once for each listed size, and the launcher
     * shows the best-fitting one; every size here gets the same provideGlance content.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(
        setOf(
            SIZE_ROW1_A,
            SIZE_ROW1_B,
            SIZE_RESIZE_MIN_80,
            SIZE_RESIZE_MIN_A,
            SIZE_RESIZE_MIN_B,
            SIZE_RESIZE_MIN_C,
            SIZE_RESIZE_MIN_C2,
            SIZE_RESIZE_MIN_D,
            SIZE_NARROW_SHORT,
            SIZE_NARROW,
            SIZE_BALANCED,
            SIZE_WIDE,
            SIZE_TALL_A,
            SIZE_TALL_B
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If resolution fails, appWidgetId is null. No snapshot or config is loaded, no location
        // refresh is requested, and the loading view is shown with both actions opening the app.
        val appWidgetId = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to resolve appWidgetId: ${e.message}", e)
            null
        }

        provideContent {
            // Loaded inside provideContent, so a recomposition reads storage again instead of
            // reusing a value captured earlier.
            val snapshot = appWidgetId?.let {
                AdaptiveWeatherRepository.loadSnapshot(
                    context,
                    it,
                    WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                )
            }
            val config = appWidgetId?.let {
                AdaptiveWeatherRepository.loadConfig(
                    context,
                    it,
                    WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                )
            }
            if (appWidgetId != null) {
                // Called on every composition with the config and snapshot just loaded, either of
                // which may be null.
                AdaptiveWeatherRepository.maybeRequestCurrentLocationRefresh(
                    context,
                    appWidgetId,
                    WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY,
                    config,
                    snapshot
                )
            }
            val subscriptionStatus = WidgetSubscriptionReader.readLatest(context, TAG, null, true)
            val isSubscribed = subscriptionStatus.isPro
            val preferences = currentState<Preferences>()
            // Example: with no preference set and config style "transparent", the result is
            // "transparent"; if the preference, config and snapshot all lack a style, it is
            // "colored".
            val backgroundStyle = preferences[BACKGROUND_STYLE_KEY]
                ?: config?.backgroundStyle
                ?: snapshot?.backgroundStyle
                ?: "colored"
            // Unlike the style, the forecast type never falls back to the snapshot; with neither a
            // preference nor a config value it becomes "hourly".
            val forecastType = preferences[FORECAST_TYPE_KEY] ?: config?.forecastType ?: "hourly"
            val openAppAction = createOpenAppAction(context)
            // Without a widget id there is nothing to force-refresh, so tapping refresh opens the
            // app instead.
            val refreshAction = appWidgetId?.let {
                createWidgetForceRefreshAction(it, "fixed_medium_hourly")
            } ?: openAppAction

            // The snapshot is checked before the subscription, so a non-subscriber whose data has
            // not arrived still sees the loading view, not the upgrade prompt.
            if (snapshot == null) {
                FixedMediumHourlyWeatherLoadingContent(
                    context = context,
                    location = config?.locationName,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction,
                    loadingColorScheme = backgroundStyle
                )
            } else if (!isSubscribed) {
                UpgradeWidgetView(
                    context = context,
                    widgetSize = "Hourly Forecast",
                    reconfigureAction = openAppAction,
                    isTransparent = backgroundStyle == "transparent"
                )
            } else {
                // The copy applies the resolved style, so a preference or config choice overrides
                // the style saved in the snapshot.
                FixedMediumHourlyWeatherWidgetContent(
                    context = context,
                    snapshot = snapshot.copy(backgroundStyle = backgroundStyle),
                    mode = forecastType,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction
                )
            }
        }
    }
}
