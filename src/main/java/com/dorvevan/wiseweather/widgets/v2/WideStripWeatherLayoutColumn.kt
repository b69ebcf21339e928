package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.unit.ColorProvider

/**
 * Right-hand column of the wide strip once data is present: a temperature from
 * AdaptiveTemperatureText above a wind row from WideStripWeatherLayoutWind. It mirrors
 * WideStripLoadingPlaceholderColumn slot for slot. isDaytime is used only to be forwarded to the
 * wind row, and the temperature is always drawn white.
 */
@Composable
internal fun ColumnScope.WideStripWeatherLayoutColumn(
    temp: Int,
    tempFont: TextUnit,
    isDaytime: Boolean,
    windIconSize: Dp,
    windDisplay: String,
    windFont: TextUnit,
) {
    AdaptiveTemperatureText(
        temp = temp,
        fontSize = tempFont,
        color = ColorProvider(Color.White),
    )
    Row(
        horizontalAlignment = Alignment.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WideStripWeatherLayoutWind(
            isDaytime = isDaytime,
            windIconSize = windIconSize,
            windDisplay = windDisplay,
            windFont = windFont,
        )
    }
}
