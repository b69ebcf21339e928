/*
 * Writes the chosen background option into a preferences edit under either the medium or the
 * standard space weather widget's keys. It also stores the current time in milliseconds, as a
 * string, under that widget's update timestamp key.
 */
package com.dorvevan.wiseweather

import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences

internal fun setSpaceWeatherBackground(preferences: MutablePreferences, isMedium: Boolean, selectedOption: String) {
    if (isMedium) {
        preferences[SpaceWeatherWidgetMedium.BACKGROUND_OPTION_KEY] = selectedOption
        preferences[SpaceWeatherWidgetMedium.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
    } else {
        preferences[SpaceWeatherWidget.BACKGROUND_OPTION_KEY] = selectedOption
        preferences[SpaceWeatherWidget.DATA_UPDATE_TIMESTAMP_KEY] = System.currentTimeMillis().toString()
    }
    Log.d("WidgetConfig", "✅ Set background_option = $selectedOption in state")
}
