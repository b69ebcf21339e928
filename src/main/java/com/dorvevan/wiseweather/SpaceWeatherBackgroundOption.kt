/*
 * Lists the widget background styles, each with the label used to show and store it; fromString
 * maps a stored label back to its constant.
 */
package com.dorvevan.wiseweather

enum class SpaceWeatherBackgroundOption(val displayName: String) {
    AURORA("Aurora"),
    KP_NEBULA("KP Nebula"),
    DEEP_SPACE("Deep Space"),
    COSMIC("Cosmic"),
    STELLAR("Stellar"),
    TRANSPARENT("Transparent");

    /**
     * Matching is exact and case-sensitive, so "aurora" yields KP_NEBULA.
     */
    companion object {
        // Unknown values fall back to KP_NEBULA
        fun fromString(value: String) = when (value) {
            "Aurora" -> AURORA
            "KP Nebula" -> KP_NEBULA
            "Deep Space" -> DEEP_SPACE
            "Cosmic" -> COSMIC
            "Stellar" -> STELLAR
            "Transparent" -> TRANSPARENT
            else -> KP_NEBULA
        }
    }
}
