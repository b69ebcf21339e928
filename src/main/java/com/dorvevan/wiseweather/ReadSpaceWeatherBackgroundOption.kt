/*
 * Loads the saved background option for the medium or regular space weather widget into a shared
 * reference, so a later step can read it. It falls back to a default when nothing was saved.
 */
package com.dorvevan.wiseweather

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal class ReadSpaceWeatherBackgroundOption(
    private val existingOption: Ref.ObjectRef<String>,
    private val isMedium: Boolean
) {
    operator fun invoke(prefs: MutablePreferences) {
        val savedKey = if (isMedium) {
            prefs[SpaceWeatherWidgetMedium.BACKGROUND_OPTION_KEY]
        } else {
            prefs[SpaceWeatherWidget.BACKGROUND_OPTION_KEY]
        }
        // A missing key yields null, which is replaced by "KP Nebula".
        existingOption.element = savedKey ?: "KP Nebula"
    }
}
