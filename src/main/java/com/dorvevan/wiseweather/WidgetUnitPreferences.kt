/*
 * Holds the widget's unit choices and converts Fahrenheit and mph source values into the chosen
 * units for display. Unit strings are matched ignoring case, and any unrecognised value falls back
 * to Fahrenheit or mph. The label helpers and the conversion functions use the same matches, so
 * the numbers and labels agree. CurrentTemperatureGlance renders a temperature as a single-line
 * Glance Text, shrinking the font for long numbers and small widgets.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.glance.LocalSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import kotlin.math.round

data class WidgetUnitPreferences(
    val temperatureUnit: String = "F",
    val windSpeedUnit: String = "mph",
    val pressureUnit: String = "mb",
    val visibilityUnit: String = "miles",
    val precipitationUnit: String = "in",
) {
    fun temperatureUnitLetter(): String =
        if (temperatureUnit.uppercase() == "C") "C" else "F"

    fun windUnitLabel(): String =
        when (windSpeedUnit.lowercase()) {
            "km/h" -> "km/h"
            "m/s" -> "m/s"
            "kts" -> "kts"
            else -> "mph"
        }
}

/**
 * Example: 77 gives 45 × 5 / 9 = 25, and 0 gives -17.78, rounded to -18; any unit other than C
 * returns the input unchanged.
 */
internal fun displayTempFromF(tempF: Int, prefs: WidgetUnitPreferences): Int {
    return if (prefs.temperatureUnit.uppercase() == "C") {
        round((tempF - 32) * 5.0 / 9.0).toInt()
    } else {
        tempF
    }
}

/**
 * Picks the stored temperatureC field instead of converting through displayTempFromF.
 */
internal fun displayCurrentTemp(
    data: WidgetWeatherData,
    prefs: WidgetUnitPreferences,
): Int {
    return if (prefs.temperatureUnit.uppercase() == "C") {
        data.current.temperatureC
    } else {
        data.current.temperature
    }
}

/**
 * Example for 10 mph: km/h gives 16.09, rounded to 16; m/s gives 4.47, rounded to 4; kts gives
 * 8.69, rounded to 9.
 */
internal fun displayWindSpeedFromMph(mph: Int, prefs: WidgetUnitPreferences): Int {
    return when (prefs.windSpeedUnit.lowercase()) {
        "km/h" -> round(mph * 1.60934).toInt()
        "m/s" -> round(mph * 0.44704).toInt()
        "kts" -> round(mph * 0.868976).toInt()
        else -> mph
    }
}

@Composable
fun CurrentTemperatureGlance(
    temp: Int,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    color: ColorProvider,
    availableWidth: Float? = null,
) {
    // Reduce font size for longer temperature strings to prevent clipping
    val tempText = temp.toString()
    // The length counts a minus sign but not the degree sign, so -12 and 100 both get 0.8.
    val digitScaleFactor = when {
        tempText.length >= 4 -> 0.7f
        tempText.length == 3 -> 0.8f
        tempText.length == 2 -> 0.92f
        else -> 1.0f
    }
    val size = LocalSize.current
    val width = size.width.value
    val height = size.height.value
    // Large fonts also shrink to fit the given width, or else the widget's size
    val containerScaleFactor = if (fontSize.value >= 34f) {
        // A caller-supplied availableWidth takes precedence over LocalSize; with LocalSize, either
        // dimension being small is enough to shrink the font.
        if (availableWidth != null) {
            when {
                availableWidth <= 52f -> 0.58f
                availableWidth <= 62f -> 0.66f
                availableWidth <= 74f -> 0.76f
                availableWidth <= 88f -> 0.86f
                else -> 1.0f
            }
        } else {
            when {
                width <= 125f || height <= 125f -> 0.6f
                width <= 145f || height <= 145f -> 0.7f
                width <= 165f || height <= 165f -> 0.82f
                else -> 1.0f
            }
        }
    } else {
        1.0f
    }

    // Example: fontSize 40, temp 72 (0.92) and availableWidth 60 (0.66) give 40 × 0.66 = 26.4sp.
    val scaleFactor = minOf(digitScaleFactor, containerScaleFactor)
    val adjustedFontSize = fontSize.value * scaleFactor

    Text(
        text = "${tempText}°",
        style = TextStyle(
            color = color,
            fontSize = adjustedFontSize.sp,
            fontWeight = fontWeight,
        ),
        maxLines = 1,
    )
}
