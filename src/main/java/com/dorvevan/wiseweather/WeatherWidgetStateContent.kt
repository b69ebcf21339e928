package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Message drawn inside EmptyWidgetView when there is no weather data yet. The surrounding box
 * supplies the background, padding, centring and the tap action.
 */
@Composable
fun EmptyWidgetContent() {
    Text(
        text = "No weather data",
        style = TextStyle(color = ColorProvider(Color.White))
    )
}

/**
 * Message drawn inside LoadingWidgetView while the weather is being loaded.
 */
@Composable
fun LoadingWidgetContent() {
    Text(
        text = "Loading weather…",
        style = TextStyle(color = ColorProvider(Color.White))
    )
}

/**
 * Message drawn inside UnconfiguredWidgetView and the small widget's no-data placeholder, the same
 * wording as UnconfiguredMediumWidgetView.
 */
@Composable
fun UnconfiguredWidgetContent() {
    Text(
        text = "Tap to configure",
        style = TextStyle(color = ColorProvider(Color.White))
    )
}
