/*
 * Lays out the widget body as a horizontal pair: a fixed-width column showing current conditions,
 * then a forecast row that fills the remaining width. The class is itself a composable function
 * over RowScope, so a caller can pass an instance directly as a Row's content. Every value arrives
 * already computed through the constructor and is only forwarded, apart from unit conversions and
 * the narrower gap when space is tight.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.width
import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.WidgetWeatherData
import kotlin.ranges.coerceAtLeast

/**
 * Holds precomputed display values. leftTempSp and leftDegreeSp are raw numbers that become sp,
 * and hourGapAfterLabel becomes dp, only at the point where they are passed down.
 */
internal class BodyRowContent(
    private val dimens: MediumHourlyDimens,
    private val veryTight: Boolean,
    private val showLeftDetails: Boolean,
    private val compactLeftSubtext: Boolean,
    private val data: WidgetWeatherData,
    private val feels: Int,
    private val unitLetter: String,
    private val currentWind: String,
    private val currentIcon: WeatherWidgetIconRegistry.IconSpec,
    private val currentTempText: String,
    private val leftTempSp: Long,
    private val leftDegreeSp: Long,
    private val showHourlyForecast: Boolean,
    private val showDailyForecast: Boolean,
    private val hourGapAfterLabel: Float,
    private val showHourlyPrecip: Boolean,
    private val prefs: WidgetUnitPreferences,
    private val showHourlyWind: Boolean
) : @Composable (RowScope) -> Unit {
    /**
     * Emits three children in order: the left column, the gap, then the forecast row. The row
     * comes last so its weight shares out only the width that the fixed column and the gap leave.
     * With veryTight, a gapHeader of 10dp becomes 6.5dp, while 2dp would give 1.3dp and is raised
     * to 2dp.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Column(
            modifier = GlanceModifier.width(dimens.leftColWidth),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                FixedMediumHourlyLeftColumn(
                    d = dimens,
                    showLeftDetails = showLeftDetails,
                    compactLeftSubtext = compactLeftSubtext,
                    data = data,
                    feels = feels,
                    unitLetter = unitLetter,
                    currentWind = currentWind,
                    currentIcon = currentIcon,
                    currentTempText = currentTempText,
                    leftTempSp = leftTempSp.toFloat().sp,
                    leftDegreeSp = leftDegreeSp.toFloat().sp
                )
            }
        )
        // Shrink the gap between the columns when space is very tight, but keep at least 2dp
        Spacer(modifier = GlanceModifier.width(if (veryTight) (dimens.gapHeader.value * 0.65f).coerceAtLeast(2f).dp else dimens.gapHeader))
        // defaultWeight is only reachable inside RowScope, and invoke receives the scope as a
        // parameter rather than as a receiver, hence the with block.
        Row(
            modifier = with(rowScope) { GlanceModifier.defaultWeight() }.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            content = {
                ForecastRowContent(
                    showHourlyForecast = showHourlyForecast,
                    data = data,
                    showDailyForecast = showDailyForecast,
                    dimens = dimens,
                    hourGapAfterLabel = hourGapAfterLabel.dp,
                    showHourlyPrecip = showHourlyPrecip,
                    prefs = prefs,
                    showHourlyWind = showHourlyWind
                )
            }
        )
    }
}
