package com.dorvevan.wiseweather.widgets.v2

/**
 * Layout family of the adaptive widget, picked from its size by resolveAdaptiveWeatherTier.
 */
internal enum class AdaptiveWeatherTier {
    SmallSquare,
    CompactSquare,
    Square,
    Strip
}
