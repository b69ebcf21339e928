/*
 * Builds the icon-and-temperature part of the square widget's column: a fixed-size image from
 * iconResId, a d.iconToTemp gap, then a top-aligned row filled by
 * FixedSquareWeatherColumnContentTempLambda, which in turn nests the degree lambda. Every size in
 * the chain comes from the one ResolvedSquareDimens d, passed down unchanged along with tempText
 * and tempUnit.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width

// Weather icon followed by the temperature row.
internal class FixedSquareWeatherColumnContentIconLambda(
    private val iconResId: Int,
    private val iconDescription: String,
    private val d: ResolvedSquareDimens,
    private val tempText: String,
    private val tempUnit: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Image(
            provider = ImageProvider(iconResId),
            contentDescription = iconDescription,
            modifier = GlanceModifier.size(d.iconSize),
        )
        Spacer(GlanceModifier.width(d.iconToTemp))
        // Top alignment lines up the tops of the large temperature and the smaller unit row, so
        // the unit is not centred against the digits.
        Row(
            verticalAlignment = Alignment.Top,
            content = { FixedSquareWeatherColumnContentTempLambda(tempText, d, tempUnit).invoke(this) },
        )
    }
}
