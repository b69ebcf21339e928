/*
 * Fills the city part of the header: the city name, followed by a hazard badge only when the
 * weather data carries a hazard. The badge is a translucent white box padded by the dimens. Its
 * content is HazardBadgeRowWrapper with the same data.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

internal class LocationRowContent(
    private val city: String,
    private val dimens: MediumHourlyDimens,
    private val data: WidgetWeatherData,
) {
    @Composable
    operator fun invoke(column: RowScope) {
        // One line only, so a long city name does not wrap the header.
        Text(
            text = city,
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.95f)),
                fontSize = dimens.locationSp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
        // A null hazard skips both the spacer and the badge, so no gap trails the city name.
        data.hazard?.let { hazard ->
            Spacer(modifier = GlanceModifier.width(dimens.gapLocationToHazard))
            Box(
                modifier = GlanceModifier
                    .background(ColorProvider(Color.White.copy(alpha = 0.15f)))
                    .padding(horizontal = dimens.hazardPadH, vertical = dimens.hazardPadV),
                content = HazardBadgeRowWrapper(dimens, hazard, data),
            )
        }
    }
}
