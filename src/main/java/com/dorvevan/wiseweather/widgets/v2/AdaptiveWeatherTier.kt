package com.dorvevan.wiseweather.widgets.v2

/**
 * Private at file level, so only code in this file can use it.
 */
private enum class AdaptiveWeatherTier {
    SmallSquare,
    CompactSquare,
    Square,
    Strip
}
