/*
 * Writes the chosen background style and a current-time update stamp into a widget's preferences,
 * using the keys of the medium, strip or default widget class, then logs which one was used.
 */
package com.dorvevan.wiseweather

import android.util.Log

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveLocationWidgetState(
        preferences: MutablePreferences,
        isMedium: Boolean,
        backgroundStyle: String,
        isStrip: Boolean,
) {
    // isMedium wins when both flags are true. If neither is set, the WeatherWidget keys are used,
    // and the log calls that widget small.
    if (isMedium) {
        preferences[WeatherWidgetMedium.BACKGROUND_STYLE_KEY] = backgroundStyle
        preferences[WeatherWidgetMedium.DATA_UPDATE_TIMESTAMP_KEY] =
                System.currentTimeMillis().toString()
    } else if (isStrip) {
        preferences[WeatherWidgetStrip.BACKGROUND_STYLE_KEY] = backgroundStyle
        preferences[WeatherWidgetStrip.DATA_UPDATE_TIMESTAMP_KEY] =
                System.currentTimeMillis().toString()
    } else {
        preferences[WeatherWidget.BACKGROUND_STYLE_KEY] = backgroundStyle
        preferences[WeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] =
                System.currentTimeMillis().toString()
    }
    Log.d(
            "WidgetConfig",
            "✅ Initialized Glance state for ${if (isMedium) "medium" else if (isStrip) "strip" else "small"} widget with background_style=$backgroundStyle"
    )
}
