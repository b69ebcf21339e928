package com.dorvevan.wiseweather

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider

fun getKpColor(kpIndex: Double): Color {
    return when {
        // The breaks at 4.67 and 6.67 match the Active/G1 Minor and G2 Moderate/G3 Strong
        // boundaries in getKpSeverityLabel.
        kpIndex < 4.67 -> Color(0xFF92D050)
        kpIndex < 6.67 -> Color(0xFFF6EB14)
        else -> Color(0xFFFF0000)
    }
}

fun getSpaceWeatherBackgroundColor(
    backgroundOption: SpaceWeatherBackgroundOption,
    kpIndex: Double
): ColorProvider {
    val kpColor = getKpColor(kpIndex)

    return when (backgroundOption) {
        SpaceWeatherBackgroundOption.DEEP_SPACE -> {
            // Deep space: kp color blended 20% over #0B0B1E
            ColorProvider(blendColors(Color(0xFF0B0B1E), kpColor, 0.20f))
        }

        SpaceWeatherBackgroundOption.KP_NEBULA -> {
            // Nebula: kp color blended 30% over #05050F
            ColorProvider(blendColors(Color(0xFF05050F), kpColor, 0.30f))
        }

        SpaceWeatherBackgroundOption.COSMIC -> {
            // Cosmic: kp color blended 28% over #121438
            ColorProvider(blendColors(Color(0xFF121438), kpColor, 0.28f))
        }

        SpaceWeatherBackgroundOption.STELLAR -> {
            // Stellar: kp color blended 32% over #08080F
            ColorProvider(blendColors(Color(0xFF08080F), kpColor, 0.32f))
        }

        SpaceWeatherBackgroundOption.AURORA -> {
            // Aurora: kp color blended 35% over #050C26
            ColorProvider(blendColors(Color(0xFF050C26), kpColor, 0.35f))
        }

        SpaceWeatherBackgroundOption.TRANSPARENT -> {
            // No blending here, so the KP color has no effect.
            ColorProvider(Color.Transparent)
        }
    }
}

/**
 * Blend two colors with alpha.
 * @param base The background color
 * @param overlay The color to blend over the background
 * @param overlayAlpha Alpha of the overlay color (0.0 to 1.0)
 */
private fun blendColors(base: Color, overlay: Color, overlayAlpha: Float): Color {
    // Clamping keeps out-of-range weights from pushing past either color.
    val alpha = overlayAlpha.coerceIn(0f, 1f)
    val red = base.red * (1 - alpha) + overlay.red * alpha
    val green = base.green * (1 - alpha) + overlay.green * alpha
    val blue = base.blue * (1 - alpha) + overlay.blue * alpha
    // Brighten slightly, then clamp values to the valid range
    return Color(
        red = (red * 1.08f).coerceIn(0f, 1f),
        green = (green * 1.08f).coerceIn(0f, 1f),
        blue = (blue * 1.08f).coerceIn(0f, 1f),
        alpha = 1f
    )
}

/**
 * Get KP severity label
 */
fun getKpSeverityLabel(kpIndex: Double): String {
    // Checks run in ascending order, so each branch only sees values at or above the previous
    // limit. 9.0 and above is G5.
    return when {
        kpIndex < 2.67 -> "Quiet"
        kpIndex < 3.67 -> "Unsettled"
        kpIndex < 4.67 -> "Active"
        kpIndex < 5.67 -> "G1 Minor"
        kpIndex < 6.67 -> "G2 Moderate"
        kpIndex < 7.67 -> "G3 Strong"
        kpIndex < 9.0 -> "G4 Severe"
        else -> "G5 Extreme"
    }
}

fun formatKpValue(kpIndex: Double): String {
    // Snaps to the nearest third. 4.3 → 13/3 ≈ 4.33, fraction 33 → "4+"; 4.7 → 14/3 ≈ 4.67,
    // fraction 67 → "5-".
    val rounded = (Math.round(kpIndex * 3) / 3.0)
    val base = rounded.toInt()
    val fraction = Math.round((rounded - base) * 100).toInt()
    return when (fraction) {
        0 -> base.toString()
        33 -> "$base+"
        else -> "${base + 1}-"
    }
}

fun formatKPValue(kpValue: Double): String {
    // Truncates, then buckets the remainder: 4.5 → "4+", 4.8 → "5-". This does not round the same
    // way as formatKpValue.
    val whole = kpValue.toInt()
    // Rounded to hundredths, so 5.67 - 5 (0.66999... in binary) reaches the 0.67 step.
    val frac = Math.round((kpValue - whole) * 100) / 100.0
    return when {
        frac < 0.33 -> whole.toString()
        frac < 0.67 -> "${whole}+"
        else -> "${whole + 1}-"
    }
}

fun getKPBarColor(kpValue: Double): Color {
    return when {
        kpValue < 4 -> Color(0xFF92D050)
        kpValue < 5 -> Color(0xFFF6EB14)
        kpValue < 6 -> Color(0xFFFFC800)
        kpValue < 8 -> Color(0xFFFF9600)
        else        -> Color(0xFFFF0000)
    }
}
