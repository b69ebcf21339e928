/*
 * Renders a resizable weather home-screen widget with Glance. It resolves the platform widget id
 * and uses it to load a stored weather snapshot and config from AdaptiveWeatherRepository. The
 * repository may then request a current-location refresh. The widget shows a loading view until a
 * snapshot exists, and the weather content after that. The background style is taken from the
 * widget's Glance preferences state first, then the config, then the snapshot, and falls back to
 * "colored".
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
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

/**
 * Adaptive weather widget that works across all sizes with responsive layouts.
 */
class AdaptiveWeatherWidget : GlanceAppWidget() {

    companion object {
        private const val TAG = "AdaptiveWeatherWidget"

        private val SMALL_SQUARE = DpSize(110.dp, 110.dp)
        private val WIDE_SHORT = DpSize(280.dp, 90.dp)
        private val SQUARE_COMPACT = DpSize(140.dp, 140.dp)
        private val COMPACT_SQUARE = DpSize(150.dp, 150.dp)
        private val SQUARE_SMALL = DpSize(170.dp, 170.dp)
        private val LARGE_SQUARE = DpSize(190.dp, 190.dp)
        private val SQUARE_EXPANDED = DpSize(200.dp, 200.dp)
        private val SQUARE_LARGE = DpSize(230.dp, 230.dp)
        private val THIN_BAR = DpSize(200.dp, 40.dp)
        private val THIN_BAR_WIDE = DpSize(360.dp, 40.dp)
        private val THIN_STRIP = DpSize(250.dp, 48.dp)
        private val THIN_STRIP_WIDE = DpSize(320.dp, 48.dp)
        private val MEDIUM_STRIP = DpSize(220.dp, 110.dp)
        private val STRIP = DpSize(250.dp, 110.dp)

        /**
         * These keys are read from the per-widget Glance preferences state. A stored background
         * style overrides both the config and the snapshot.
         */
        val BACKGROUND_STYLE_KEY = stringPreferencesKey("background_style")
        val DATA_UPDATE_TIMESTAMP_KEY = stringPreferencesKey("data_update_timestamp")
    }

    /**
     * Preferences-backed state is what lets currentState<Preferences>() inside provideContent read
     * the keys above.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    /**
     * In responsive mode, Glance composes the content once for each of these 14 sizes. The
     * launcher then shows the layout that best fits the widget's actual bounds.
     */
    override val sizeMode = SizeMode.Responsive(
        setOf(
            SMALL_SQUARE,
            WIDE_SHORT,
            SQUARE_COMPACT,
            COMPACT_SQUARE,
            SQUARE_SMALL,
            LARGE_SQUARE,
            SQUARE_EXPANDED,
            SQUARE_LARGE,
            THIN_BAR,
            THIN_BAR_WIDE,
            THIN_STRIP,
            THIN_STRIP_WIDE,
            MEDIUM_STRIP,
            STRIP
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If resolution throws, the id becomes null. Nothing is then loaded or refreshed, and the
        // loading view is shown with a null location name.
        val appWidgetId: Int? = try {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to resolve appWidgetId: ${e.message}", e)
            null
        }

        android.util.Log.d(TAG, "provideGlance called for adaptive widget $appWidgetId")

        provideContent {
            val snapshot = appWidgetId?.let { AdaptiveWeatherRepository.loadSnapshot(context, it) }
            val config = appWidgetId?.let { AdaptiveWeatherRepository.loadConfig(context, it) }
            if (appWidgetId != null) {
                AdaptiveWeatherRepository.maybeRequestCurrentLocationRefresh(
                    context = context,
                    widgetId = appWidgetId,
                    kind = WeatherGlanceStorageKind.ADAPTIVE,
                    config = config,
                    snapshot = snapshot
                )
            }
            val sharedPreferences = currentState<Preferences>()
            // For example, with no stored key and a config style of "dark", "dark" is used even
            // when the snapshot holds a different style.
            val backgroundStyle = sharedPreferences[BACKGROUND_STYLE_KEY]
                ?: config?.backgroundStyle
                ?: snapshot?.backgroundStyle
                ?: "colored"
            // The timestamp is only logged here and does not affect rendering.
            val timestamp = sharedPreferences[DATA_UPDATE_TIMESTAMP_KEY]
            android.util.Log.d(
                TAG,
                "provideContent widget=$appWidgetId hasSnapshot=${snapshot != null} hasConfig=${config != null} background=$backgroundStyle timestamp=$timestamp"
            )

            if (snapshot == null) {
                AdaptiveWeatherLoadingContent(context, config?.locationName, backgroundStyle = backgroundStyle)
            } else {
                // The copy replaces the snapshot's style with the resolved one, so the content
                // honours the preference override.
                AdaptiveWeatherWidgetContent(context, snapshot.copy(backgroundStyle = backgroundStyle))
            }
        }
    }
}
