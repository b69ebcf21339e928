/*
 * Serves as the top entry for the widget body: a full-size Column aligned to the top and start,
 * whose content is a ColumnHeaderContent built from the same constructor values. The class only
 * forwards its inputs; ColumnHeaderContent and BodyRowContent decide the header, spacer and
 * two-column body further down. Because it is a plain composable function with no scope, an
 * instance fits wherever a no-argument content lambda is expected, such as
 * ShellBackgroundContent's content.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import com.dorvevan.wiseweather.WidgetUnitPreferences
import com.dorvevan.wiseweather.WidgetWeatherData

/**
 * The parameter list matches ColumnHeaderContent's one for one. A new display option needed by the
 * body therefore has to be added here, in ColumnHeaderContent and in BodyRowContent.
 */
internal class WidgetBodyContent(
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // fillMaxSize gives the column the whole widget area, and top alignment keeps the header
        // pinned to the top edge when the stacked rows are shorter than that area.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
            content = ColumnHeaderContent(
                dimens = dimens,
                shrunk = shrunk,
                compactLeftSubtext = compactLeftSubtext,
                openAppAction = openAppAction,
                refreshAction = refreshAction,
                city = city,
                data = data,
                veryTight = veryTight,
                showLeftDetails = showLeftDetails,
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
