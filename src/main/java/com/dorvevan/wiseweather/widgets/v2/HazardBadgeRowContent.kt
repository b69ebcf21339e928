/*
 * Lays out the contents of a hazard badge inside a row: a warning glyph, the hazard text and, when
 * more hazards exist, a dimmer count such as "+2". Sizes come from the shared dimens, and all text
 * is white.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetWeatherData

internal class HazardBadgeRowContent(
    private val dimens: MediumHourlyDimens,
    private val hazard: String,
    private val data: WidgetWeatherData,
) {
    @Composable
    operator fun invoke(column: RowScope) {
        Text(
            text = "⚠",
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = dimens.hazardTitleSp,
            ),
        )
        Spacer(modifier = GlanceModifier.width(dimens.hazardInnerH))
        // maxLines = 1 keeps a long hazard name on a single line, so the badge never grows to a
        // second line.
        Text(
            text = hazard,
            style = TextStyle(
                color = ColorProvider(Color.White),
                fontSize = dimens.hazardBadgeSp,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
        // Only a positive count adds anything. The spacer sits inside the check, so no trailing
        // gap is left when the count is zero. For 3 extra hazards the label reads "+3".
        if (data.additionalHazardsCount > 0) {
            Spacer(modifier = GlanceModifier.width(dimens.hazardInnerH))
            Text(
                text = "+${data.additionalHazardsCount}",
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
    }
}
