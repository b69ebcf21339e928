/*
 * Makes a mutable copy of the given preferences and sets the medium widget's background style key
 * on that copy.
 */
package com.dorvevan.wiseweather

import androidx.datastore.preferences.core.Preferences

private fun saveLocationStyle(
        preferences: Preferences,
        backgroundStyle: String
) {
    val mutablePreferences = preferences.toMutablePreferences()
    mutablePreferences[WeatherWidgetMedium.BACKGROUND_STYLE_KEY] = backgroundStyle
}
