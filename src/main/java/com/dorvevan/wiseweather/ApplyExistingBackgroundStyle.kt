/*
 * Restores the configuration screen's radio selections from previously saved strings. The
 * background style group is always set to one of two buttons. The forecast type group is touched
 * only for the fixed medium hourly kind.
 */
package com.dorvevan.wiseweather

import android.widget.RadioGroup

internal class ApplyExistingBackgroundStyle(
    private val activity: WidgetConfigurationActivity,
    private val existingStyle: String?,
    private val kind: WidgetConfigurationActivity.WeatherWidgetKind,
    private val existingForecastType: String?
) {
    operator fun invoke() {
        val backgroundStyleGroup = activity.findViewById<RadioGroup>(R.id.background_style_group)
        // Only the exact value "transparent" picks transparent; null or any other string falls
        // back to colored.
        if (existingStyle == "transparent") {
            backgroundStyleGroup.check(R.id.background_transparent)
        } else {
            backgroundStyleGroup.check(R.id.background_colored)
        }
        if (kind == WidgetConfigurationActivity.WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
            val forecastTypeGroup = activity.findViewById<RadioGroup>(R.id.forecast_type_group)
            // Likewise, only "daily" picks daily, and null or anything else selects hourly.
            if (existingForecastType == "daily") {
                forecastTypeGroup.check(R.id.forecast_type_daily)
            } else {
                forecastTypeGroup.check(R.id.forecast_type_hourly)
            }
        }
    }
}
