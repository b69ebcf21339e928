/*
 * Four storage kinds: one adaptive widget and three fixed layouts.
 */
package com.dorvevan.wiseweather.widgets.v2

enum class WeatherGlanceStorageKind {
    ADAPTIVE,
    FIXED_SQUARE,
    FIXED_STRIP,
    FIXED_MEDIUM_HOURLY,
}
