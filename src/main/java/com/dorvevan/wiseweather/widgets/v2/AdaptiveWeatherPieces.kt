package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Weather glyph for the adaptive layouts. The category (an app icon name, compact code or
 * condition word) and the day flag go through WeatherWidgetIconRegistry, which picks the drawable.
 */
@Composable
internal fun WeatherIconImage(
    category: String,
    isDaytime: Boolean,
    sizeDp: Dp,
    contentDescription: String?,
) {
    val spec = WeatherWidgetIconRegistry.resolve(category, isDaytime)
    Image(
        provider = ImageProvider(spec.drawableResId),
        contentDescription = contentDescription,
        modifier = GlanceModifier.size(sizeDp),
    )
}

/**
 * Whole-degree temperature with a trailing degree sign, e.g. 21 renders as "21°", on one line.
 */
@Composable
internal fun AdaptiveTemperatureText(
    temp: Int,
    fontSize: TextUnit,
    color: ColorProvider,
) {
    AdaptiveTemperaturePlaceholderText("$temp°", fontSize, color)
}

/**
 * Stands in the temperature slot (e.g. "--°") with the same font, weight and colour as
 * AdaptiveTemperatureText, so the row keeps its size when real data arrives.
 */
@Composable
internal fun AdaptiveTemperaturePlaceholderText(
    text: String,
    fontSize: TextUnit,
    color: ColorProvider,
) {
    Text(
        text = text,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
        ),
        maxLines = 1,
    )
}

/**
 * Title line for the strip layouts: the city without its region ("North Hampton, NH" → "North
 * Hampton"). A name with nothing before its first comma is kept whole, trimmed.
 */
internal fun locationTitle(name: String): String {
    val trimmed = name.trim()
    return trimmed.substringBefore(',').trim().ifEmpty { trimmed }
}

/**
 * Top-level form of WidgetDimens.clamp for the layout pieces.
 */
internal fun clamp(value: Float, min: Float, max: Float): Float = WidgetDimens.clamp(value, min, max)
