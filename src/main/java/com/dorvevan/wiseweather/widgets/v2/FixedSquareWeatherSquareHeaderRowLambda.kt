/*
 * Fills a row supplied by the caller with the square widget's header: a location-pin drawable
 * sized by d.locationPin, a spacer of d.locationPinGap, then the city name in bold white at
 * d.locationSp. The class holds only the dimensions and the city, so each call emits these same
 * three children in this order.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.R

internal class FixedSquareWeatherSquareHeaderRowLambda(
    private val d: ResolvedSquareDimens,
    private val city: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The pin size and the city text size are separate fields of d, so changing one does not
        // rescale the other.
        Image(
            provider = ImageProvider(R.drawable.widget_fixed_strip_ic_location),
            contentDescription = "Location",
            modifier = GlanceModifier.size(d.locationPin),
        )
        Spacer(GlanceModifier.width(d.locationPinGap))
        Text(
            text = city,
            maxLines = 1,
            style = TextStyle(ColorProvider(Color.White), d.locationSp, FontWeight.Bold),
        )
    }
}
