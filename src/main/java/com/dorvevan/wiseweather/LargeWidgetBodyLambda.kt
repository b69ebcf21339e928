/*
 * Draws the body of the large weather widget with Glance: a header showing the location, weather
 * icon, current temperature, condition and a high/low summary, then one row for each of up to five
 * forecast days. The caller converts the header temperatures to the display unit before passing
 * them in, and they are shown unchanged. Forecast highs and lows are converted row by row from
 * Fahrenheit with displayTempFromF and unitPrefs. Only the location font, the icon size and the
 * current temperature font grow with widthScale; every other size is fixed.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * The constructor takes ready-made values, so rendering only lays them out. With widthScale 1.25,
 * for example, the location is 20sp, the icon 75dp and the current temperature 52.5sp.
 */
internal class LargeWidgetBodyLambda(
    private val data: WidgetWeatherData,
    private val widthScale: Float,
    private val highDisplay: Int,
    private val lowDisplay: Int,
    private val isDaytime: Boolean,
    private val currentTemp: Int,
    private val unitPrefs: WidgetUnitPreferences,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable lambda from
     * inside the caller's Column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Location name, current conditions and the forecast list are read once here and used by
        // both sections below.
        val location = data.location.name
        val current = data.current
        val forecast = data.forecast

        // Top: Location, current temperature with weather icon, condition and high/low
        Row(
            modifier = GlanceModifier.Companion.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Current conditions
            Column(
                modifier = GlanceModifier.Companion.defaultWeight(),
            ) {
                // Location name
                Text(
                    text = location,
                    style =
                        TextStyle(
                            color = ColorProvider(Color.Companion.White),
                            fontSize = (16 * widthScale).sp,
                            fontWeight = FontWeight.Companion.Bold,
                        ),
                )

                // Fixed 4dp gap that separates the location from the icon and temperature row.
                Spacer(modifier = GlanceModifier.Companion.height(4.dp))

                // Centers the icon and the temperature vertically against each other, even though
                // the two scale by different amounts.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weather Icon
                    Image(
                        provider = ImageProvider(getWeatherIconResource(current.icon, isDaytime)),
                        contentDescription = current.condition,
                        modifier =
                            GlanceModifier.Companion.size(
                                (60 * widthScale).dp,
                            ),
                    )

                    // Fixed 8dp gap between the icon and the temperature number; it does not scale
                    // with widthScale.
                    Spacer(modifier = GlanceModifier.Companion.width(8.dp))

                    // currentTemp, highDisplay and lowDisplay are all shown exactly as given, already
                    // in the display unit.
                    CurrentTemperatureGlance(
                        temp = currentTemp,
                        fontSize = (42 * widthScale).sp,
                        fontWeight = FontWeight.Companion.Normal,
                        color = ColorProvider(Color.Companion.White),
                    )
                }

                // Condition
                Text(
                    text = current.condition,
                    style =
                        TextStyle(
                            color = ColorProvider(Color.Companion.White.copy(alpha = 0.9f)),
                            fontSize = 13.sp,
                        ),
                )

                // Keeps the condition text and the high/low line visually apart.
                Spacer(modifier = GlanceModifier.Companion.height(4.dp))

                // High/Low range
                val hiLowWithLabel =
                    widgetHiLoSummaryText(
                        highDisplay,
                        lowDisplay,
                        data.displayTemps.isEveningMode,
                    )

                // The summary text comes from widgetHiLoSummaryText, which also receives the
                // evening mode flag from displayTemps, so its wording can differ from the plain
                // high and low numbers.
                Text(
                    text = hiLowWithLabel,
                    style =
                        TextStyle(
                            color = ColorProvider(Color.Companion.White.copy(alpha = 0.85f)),
                            fontSize = 12.sp,
                        ),
                )
            }
        }

        // Separates the header from the forecast list.
        Spacer(modifier = GlanceModifier.Companion.height(16.dp))

        // Weekly forecast
        Column(
            modifier = GlanceModifier.Companion.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Forecast list (up to 5 days)
            forecast.take(5).forEach { day ->
                Row(
                    modifier = GlanceModifier.Companion.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 50dp width keeps every high temperature starting at the same x
                    // position, whatever the length of the day name.
                    Text(
                        text = day.dayOfWeek,
                        modifier = GlanceModifier.Companion.width(50.dp),
                        style =
                            TextStyle(
                                color = ColorProvider(Color.Companion.White.copy(alpha = 0.9f)),
                                fontSize = 13.sp,
                            ),
                    )

                    Spacer(modifier = GlanceModifier.Companion.width(8.dp))

                    // day.high is in Fahrenheit and is converted for each row, unlike the header
                    // values, which arrive already converted.
                    Text(
                        text = "${displayTempFromF(day.high, unitPrefs)}°",
                        style =
                            TextStyle(
                                color = ColorProvider(Color.Companion.White),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Companion.Normal,
                            ),
                    )

                    // This gap is drawn even when the low is missing, so a row without a low keeps
                    // the same spacing after its high.
                    Spacer(modifier = GlanceModifier.Companion.width(8.dp))

                    // A null low shows no text at all rather than a placeholder.
                    day.low?.let { low ->
                        Text(
                            text = "${displayTempFromF(low, unitPrefs)}°",
                            style =
                                TextStyle(
                                    color = ColorProvider(Color.Companion.White.copy(alpha = 0.7f)),
                                    fontSize = 13.sp,
                                ),
                        )
                    }

                    // The weighted spacer takes the remaining width, which pushes the
                    // precipitation chance to the right edge of the row.
                    Spacer(modifier = GlanceModifier.Companion.defaultWeight())

                    // A chance of 0 shows nothing; any positive value is printed with a percent
                    // sign, so 40 becomes "40%".
                    if (day.precipChance > 0) {
                        Text(
                            text = "${day.precipChance}%",
                            style =
                                TextStyle(
                                    color = ColorProvider(Color(0xFF87CEEB)),
                                    fontSize = 12.sp,
                                ),
                        )
                    }
                }
            }
        }
    }
}
