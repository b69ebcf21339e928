/*
 * Lays out one horizontal strip of the widget from left to right: location pin, a weighted
 * city/condition column, an icon-temperature-unit group, optional wind text, and a clickable
 * refresh icon. The caller's RowScope is needed for defaultWeight on the middle column, which
 * takes whatever width the fixed-size pieces leave. Every size and gap, and both visibility flags,
 * come from ResolvedSquareStripDimens d, and tapping the refresh image fires refreshAction.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.R

// RowScope (inside Row)
internal class FixedSquareWeatherStripContentRowLambda(
    private val d: ResolvedSquareStripDimens,
    private val iconResId: Int,
    private val iconDescription: String,
    private val tempText: String,
    private val tempUnitLabel: String,
    private val windLabel: String,
    private val refreshAction: Action,
    private val city: String,
    private val condition: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Location cluster: pin • [city / condition] (vertically centered).
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_location),
            contentDescription = "Location",
            modifier = GlanceModifier.size(d.pin),
        )
        Spacer(GlanceModifier.width(d.pinGap))

        // with(scope) is required because defaultWeight exists only on RowScope; the weighted
        // column gets only the width left after the unweighted children are measured, so the city
        // and condition are what a narrow strip squeezes.
        Column(
            modifier = with(scope) { GlanceModifier.defaultWeight() },
            verticalAlignment = Alignment.CenterVertically,
            content = { FixedSquareWeatherStripContentCityLambda(city, d, condition).invoke(this) },
        )

        Spacer(GlanceModifier.width(d.clusterGap))

        // Icon • temp • unit, in a row of their own: a Glance Row holds at most 10 children.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                provider = ImageProvider(iconResId),
                contentDescription = iconDescription,
                modifier = GlanceModifier.size(d.iconSize),
            )
            Spacer(GlanceModifier.width(d.iconToTemp))
            Text(
                text = tempText,
                maxLines = 1,
                style = TextStyle(ColorProvider(Color.White), d.tempSp, FontWeight.Bold),
            )
            Spacer(GlanceModifier.width(d.tempToUnit))
            // The 2.dp bottom padding nudges the smaller unit label slightly upward within the
            // vertically centred row.
            Text(
                text = tempUnitLabel,
                modifier = GlanceModifier.padding(bottom = 2.dp),
                maxLines = 1,
                style = TextStyle(ColorProvider(Color.White.copy(alpha = 0.95f)), d.unitSp, FontWeight.Medium),
            )
        }

        // When showWind is false, both the wind text and its leading clusterGap spacer are
        // skipped, so no extra gap is left before the refresh spacer.
        if (d.showWind) {
            Spacer(GlanceModifier.width(d.clusterGap))
            Text(
                text = windLabel,
                maxLines = 1,
                style = TextStyle(ColorProvider(Color.White.copy(alpha = 0.9f)), d.windSp, FontWeight.Medium),
            )
        }

        Spacer(GlanceModifier.width(d.beforeRefresh))

        // The refresh icon reuses d.pin for its size, so it always matches the location pin, and
        // clickable attaches refreshAction to this image alone.
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
            contentDescription = "Refresh",
            modifier = GlanceModifier.size(d.pin).clickable(refreshAction),
        )
    }
}
