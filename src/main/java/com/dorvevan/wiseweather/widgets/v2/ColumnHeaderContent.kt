/*
 * Builds the widget's vertical stack: a fixed-height header row, an optional spacer, then a
 * clickable body row. As a composable function over ColumnScope, an instance can be passed
 * straight to a Column as its content. Header-only values such as city and refreshAction go to
 * WidgetRowContent. The body values are forwarded unchanged to BodyRowContent, which lays out the
 * two-column body.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.WidgetWeatherData

/**
 * dimens, data and openAppAction reach both rows. shrunk only decides the spacer, and
 * refreshAction and city reach only the header.
 */
internal class ColumnHeaderContent(
    private val dimens: MediumHourlyDimens,
    private val shrunk: Boolean,
    private val compactLeftSubtext: Boolean,
    private val openAppAction: Action,
    private val refreshAction: Action,
    private val city: String,
    private val data: WidgetWeatherData,
    private val veryTight: Boolean,
    private val showLeftDetails: Boolean,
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
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The header height is fixed by dimens.headerRowHeight, so the body begins right after it
        // plus the spacer. WidgetRowContent is invoked with this row's scope rather than passed as
        // content.
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(dimens.headerRowHeight),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                WidgetRowContent(
                    dimens = dimens,
                    openAppAction = openAppAction,
                    refreshAction = refreshAction,
                    city = city,
                    data = data
                ).invoke(this)
            }
        )
        // The spacer collapses to zero when either flag is set. For example, shrunk=false with
        // compactLeftSubtext=true still gives 0dp; only when both are false is headerToBodySpacer
        // used.
        Spacer(modifier = GlanceModifier.height(if (shrunk || compactLeftSubtext) 0.dp else dimens.headerToBodySpacer))
        // The whole body row opens the app on click, so refresh is reachable only from the header.
        // A BodyRowContent instance works as the content lambda because it implements the RowScope
        // function type.
        Row(
            modifier = GlanceModifier.fillMaxWidth().clickable(openAppAction),
            verticalAlignment = Alignment.Top,
            content = BodyRowContent(
                dimens = dimens,
                veryTight = veryTight,
                showLeftDetails = showLeftDetails,
                compactLeftSubtext = compactLeftSubtext,
                data = data,
                feels = feels,
                unitLetter = unitLetter,
                currentWind = currentWind,
                currentIcon = currentIcon,
                currentTempText = currentTempText,
                leftTempSp = leftTempSp,
                leftDegreeSp = leftDegreeSp,
                showHourlyForecast = showHourlyForecast,
                showDailyForecast = showDailyForecast,
                hourGapAfterLabel = hourGapAfterLabel,
                showHourlyPrecip = showHourlyPrecip,
                prefs = prefs,
                showHourlyWind = showHourlyWind
            )
        )
    }
}
