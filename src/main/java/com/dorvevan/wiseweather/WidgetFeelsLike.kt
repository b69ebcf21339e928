package com.dorvevan.wiseweather

object WidgetFeelsLike {
    /**
     * @param tempF   Current temp in °F
     * @param humidity Relative humidity (0–100)
     * @param windMph Wind speed in mph
     * @return “Feels like” temperature in °F
     */
    fun computeFeelsLikeF(
        tempF: Double,
        humidity: Double?,
        windMph: Double?
    ): Double? {
        // A NaN or infinite temperature gives null. A null humidity or wind value only skips its
        // formula, and tempF is returned.
        if (tempF.isNaN() || tempF.isInfinite()) return null
        val rhPct = humidity?.coerceIn(0.0, 100.0)
        val wind  = windMph?.coerceAtLeast(0.0)

        // Heat Index (≥80°F)
        if (tempF >= 80.0 && rhPct != null) {
            // Example: 90°F at 50% humidity gives about 94.6°F.
            val hiF =
                -42.379 +
                2.04901523 * tempF +
                10.14333127 * rhPct -
                0.22475541 * tempF * rhPct -
                0.00683783 * tempF * tempF -
                0.05481717 * rhPct * rhPct +
                0.00122874 * (tempF * tempF) * rhPct +
                0.00085282 * tempF * (rhPct * rhPct) -
                0.00000199 * (tempF * tempF) * (rhPct * rhPct)
            return hiF
        }

        // Wind Chill (≤50°F) – guard against tiny wind
        if (tempF <= 50.0 && wind != null && wind >= 3.0) {
            // Example: 30°F with 10 mph wind gives about 21.2°F.
            val wc =
                35.74 +
                0.6215 * tempF -
                35.75 * Math.pow(wind, 0.16) +
                0.4275 * tempF * Math.pow(wind, 0.16)
            return wc
        }

        // Mild: no adjustment needed
        return tempF
    }
}
