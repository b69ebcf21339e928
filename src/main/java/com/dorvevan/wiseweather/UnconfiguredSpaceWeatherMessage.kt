package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Centred message of the space weather widgets while no data has been loaded.
 */
@Composable
internal fun UnconfiguredSpaceWeatherMessage() {
    Text(
        text = "No space weather data",
        style = TextStyle(color = ColorProvider(Color.White))
    )
}
