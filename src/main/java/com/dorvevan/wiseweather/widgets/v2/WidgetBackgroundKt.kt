/*
 * Picks a widget background from the user's background style and the current weather. The style
 * "transparent" gives a clear ColorProvider or a null Color. Any other style is passed to the
 * condition-based color lookups. Each resolver comes as a Glance ColorProvider and as a nullable
 * Color.
 */
@file:JvmName("WidgetBackgroundKt")

package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider

import com.dorvevan.wiseweather.getConditionBasedBackgroundColor
import com.dorvevan.wiseweather.getConditionBasedColor

fun resolveWidgetBackground(
    backgroundStyle: String,
    isDaytime: Boolean,
    icon: String,
    condition: String,
): ColorProvider {
    return if (backgroundStyle == "transparent") {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(isDaytime, icon, condition)
    }
}

fun resolveWidgetBackgroundColor(
    backgroundStyle: String,
    isDaytime: Boolean,
    icon: String,
    condition: String,
): Color? {
    return if (backgroundStyle == "transparent") {
        null
    } else {
        getConditionBasedBackgroundColor(isDaytime, icon, condition)
    }
}

/**
 * There is no weather yet while loading, so the loading background uses a fixed daytime
 * partly-cloudy look with an empty condition.
 */
fun resolveWidgetLoadingBackground(backgroundStyle: String): ColorProvider {
    return resolveWidgetBackground(backgroundStyle, true, "partly-cloudy", "")
}

fun resolveWidgetLoadingBackgroundColor(backgroundStyle: String): Color? {
    return resolveWidgetBackgroundColor(backgroundStyle, true, "partly-cloudy", "")
}
