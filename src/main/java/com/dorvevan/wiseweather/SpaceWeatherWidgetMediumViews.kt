/*
 * Builds the Glance app-widget UI for the medium space weather widget. The configured view reads
 * the widget's current size and converts it into a full set of paddings and text sizes with
 * resolveSpaceMediumDimens. It uses getCurrentForecastOffset to choose which 3-hour KP forecast
 * entries are still ahead, then passes everything to MediumRowContent. An unconfigured fallback
 * shows a black panel that opens the app when tapped. The shared row and bar composables draw a
 * label with a value split into number and unit, and KP bars whose coloured fill height is the KP
 * value's share of 9.
 */
package com.dorvevan.wiseweather

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.widgets.v2.WidgetDimens
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.min

/**
 * Medium Space Weather widget.
 */
@Composable
fun SpaceWeatherMediumView(
    context: Context,
    data: SpaceWeatherWidgetData,
    reconfigureAction: Action,
    refreshAction: Action,
    backgroundOption: SpaceWeatherBackgroundOption,
    showQuickActions: Boolean = false
) {
    // The colour depends on both the user's background option and the current KP, so the
    // background can change with activity level, not only with settings.
    val backgroundColor = getSpaceWeatherBackgroundColor(backgroundOption, data.kpIndex)
    // LocalSize gives the size Glance is rendering for right now, so every derived dimension
    // follows the actual widget size instead of fixed values.
    val widgetSize = LocalSize.current
    // A zero or missing size is raised to 1 dp, so the scaling below never starts from zero.
    val widthDp = widgetSize.width.value.coerceAtLeast(1f)
    val heightDp = widgetSize.height.value.coerceAtLeast(1f)
    val d = resolveSpaceMediumDimens(widthDp, heightDp)
    val severity = getKpSeverityLabel(data.kpIndex)
    // Severity labels starting with "G" are stacked on two lines next to the KP value.
    val highlight = severity.startsWith("G")
    // A null forecast is treated as empty. The offset lookup then never runs, and the offset stays
    // 0.
    val forecast = data.kpForecast ?: emptyList()
    // The offset is only computed when there is at least one entry, so getCurrentForecastOffset
    // always receives totalPeriods of 1 or more here.
    val currentOffset = if (forecast.isNotEmpty()) {
        getCurrentForecastOffset(data.kpForecastStartDate, forecast.size)
    } else {
        0
    }
    // Skips the periods already in the past and keeps at most 8 periods (24 hours). For example,
    // with 16 entries and offset 12, entries 12 to 15 remain, giving four bars. If the offset is
    // clamped to the last entry, only one bar is left.
    val remainingForecast = forecast.drop(currentOffset).take(8)

    // The whole widget surface triggers reconfigureAction. Any tap outside a child with its own
    // click action therefore opens configuration.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(horizontal = d.padH, vertical = d.padV)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.Top
        ) {
            // highlight is passed as shouldStackLabel, so the "G" prefix test above decides how
            // the severity text is laid out.
            MediumRowContent(
                d = d,
                data = data,
                shouldStackLabel = highlight,
                severityLabel = severity,
                forecastToShow = remainingForecast,
                refreshAction = refreshAction
            )
        }
    }
}

/**
 * Dedicated fallback for Medium widget when not configured.
 */
@Composable
fun UnconfiguredMediumSpaceWeatherWidgetView(openAppAction: Action, refreshAction: Action) {
    // Tapping anywhere launches openAppAction. Configuration has to happen in the app, because
    // this view has no configuration action of its own.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color.Black))
            .clickable(openAppAction),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = GlanceModifier.fillMaxSize().padding(12.dp), verticalAlignment = Alignment.Top, horizontalAlignment = Alignment.Start) {
            // The message composable is passed as a trailing lambda, so
            // UnconfiguredMediumColumnContent decides where the message sits relative to its
            // refresh control.
            UnconfiguredMediumColumnContent(refreshAction) { UnconfiguredSpaceWeatherMessage() }
        }
    }
}

/**
 * Reference size against which all proportional dimensions are scaled. At exactly 280 by 110 dp,
 * each scaled value equals its base number before clamping.
 */
private const val SPACE_MEDIUM_REF_WIDTH_DP = 280f
private const val SPACE_MEDIUM_REF_HEIGHT_DP = 110f

/**
 * Builds an explicit intent to MainActivity inside this package. It is suitable as the
 * openAppAction for the unconfigured view.
 */
internal fun createOpenAppActionSpaceMedium(context: Context): Action =
    actionStartActivity(ComponentName(context, MainActivity::class.java))

/**
 * Derives every size from the widget's dp size and passes each through WidgetDimens.clamp with
 * fixed bounds. Widths scale by width/280, heights by height/110, and most text sizes by the
 * shorter edge/110. Worked example at 280 by 110: padH 12, padV 10, leftWidth 109.2, kp sizes 14
 * and 13, wind sizes 12 and 10, valueSize 9. Every result falls within its bounds.
 */
private fun resolveSpaceMediumDimens(widthDp: Float, heightDp: Float): SpaceMediumDimens {
    val width = widthDp.coerceAtLeast(1f)
    val height = heightDp.coerceAtLeast(1f)
    val shortEdge = min(width, height)
    // Any height under 120 dp counts as very small, including the 110 dp reference height itself.
    // Several values therefore use their fixed small-layout constants at the reference size.
    val verySmall = height < 120f

    val padH = WidgetDimens.clamp(12f * (width / SPACE_MEDIUM_REF_WIDTH_DP), 8f, 18f)
    // Because of operator precedence, the scale factor applies only in the else branch. A very
    // small widget gets a flat 10 before clamping, while a 150 dp tall widget gets 12 × 150/110 ≈
    // 16.4.
    val padV = WidgetDimens.clamp(if (verySmall) 10f else 12f * (height / SPACE_MEDIUM_REF_HEIGHT_DP), 9f, 18f)
    // The left column takes 39% of the width, bounded by 108 and 160. For example, 350 dp gives
    // 136.5.
    val leftWidth = WidgetDimens.clamp(width * 0.39f, 108f, 160f)
    val leftGap = WidgetDimens.clamp(8f * (width / SPACE_MEDIUM_REF_WIDTH_DP), 5f, 12f)
    val kpTextSize = WidgetDimens.clamp(14f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 12f, 18f)
    val gTextSize = WidgetDimens.clamp(13f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 11f, 17f)
    // The bounds 8 to 12 never bite here, since the input is always 8 or 9.
    val smallTextSize = WidgetDimens.clamp(if (verySmall) 8f else 9f, 8f, 12f)

    val kpBoxHeight = WidgetDimens.clamp(28f * (height / SPACE_MEDIUM_REF_HEIGHT_DP), 22f, 42f)
    val kpBarHeight = WidgetDimens.clamp(12f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 10f, 17f)
    val forecastValueSize = WidgetDimens.clamp(10f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 9f, 14f)
    val forecastLabelSize = WidgetDimens.clamp(13f * (height / SPACE_MEDIUM_REF_HEIGHT_DP), 11f, 18f)
    val chipTextSize = WidgetDimens.clamp(8f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 7f, 11f)
    val windTextSize = WidgetDimens.clamp(12f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 10f, 16f)
    val windUnitSize = WidgetDimens.clamp(10f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 8f, 13f)
    val valueSize = WidgetDimens.clamp(9f * (shortEdge / SPACE_MEDIUM_REF_HEIGHT_DP), 7f, 11f)

    val forecastGapH = WidgetDimens.clamp(if (verySmall) 2f else 4f, 1f, 7f)
    val forecastPadBottom = WidgetDimens.clamp(if (verySmall) 0f else 1f, 0f, 3f)
    val sectionGap = WidgetDimens.clamp(if (verySmall) 3f else 5f, 2f, 8f)
    // The forecast area gets whatever height is left after the vertical padding, three text
    // heights, the section gap and 8 dp of slack. These values must be computed before this step.
    // At 110 dp: 110 − 20 − 12 − 10 − 9 − 3 − 8 = 48, which lies inside the 42 to 110 bounds.
    val leftForecastHeight = WidgetDimens.clamp(
        height - (padV * 2f) - windTextSize - windUnitSize - valueSize - sectionGap - 8f,
        42f,
        110f
    )

    // Arguments are matched by parameter name, not by local name. For example, kpBoxHeight becomes
    // kpSp and leftForecastHeight becomes barHeight. When changing a size, follow the named
    // argument to find the field it actually sets.
    return SpaceMediumDimens(
        padH = padH.dp,
        padV = padV.dp,
        leftWidth = leftWidth.dp,
        dividerSpace = leftGap.dp,
        refreshSize = kpTextSize.dp,
        titleSp = gTextSize.sp,
        kpLabelSp = smallTextSize.sp,
        kpSp = kpBoxHeight.sp,
        severitySp = kpBarHeight.sp,
        metricLabelSp = forecastValueSize.sp,
        metricValueSp = forecastLabelSize.sp,
        metricUnitSp = chipTextSize.sp,
        forecastTitleSp = windTextSize.sp,
        forecastValueSp = windUnitSize.sp,
        forecastHourSp = valueSize.sp,
        headerGap = forecastGapH.dp,
        metricGap = forecastPadBottom.dp,
        forecastGap = sectionGap.dp,
        barHeight = leftForecastHeight.dp
    )
}

@Composable
fun CompactSpaceWeatherDataRow(
    label: String,
    value: String,
    labelFontSize: TextUnit = 11.sp,
    valueFontSize: TextUnit = 13.sp,
    unitFontSize: TextUnit = 9.sp
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = TextStyle(
                fontSize = labelFontSize,
                color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                fontWeight = FontWeight.Medium
            )
        )
        
        // The weighted spacer takes all the free width, pushing the value to the right edge while
        // the label stays on the left.
        Spacer(modifier = GlanceModifier.defaultWeight())

        // Splits at the first space only, so the text after it stays intact as the unit. "450
        // km/s" gives "450" and "km/s", and "5 nT extra" gives "5" and "nT extra". A value with no
        // space renders as a single bold text. A leading space gives an empty bold part followed
        // by the rest in the unit style.
        val parts = value.split(" ", limit = 2)
        if (parts.size == 2) {
            Row(
                modifier = GlanceModifier,
                horizontalAlignment = Alignment.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = parts[0],
                    style = TextStyle(
                        fontSize = valueFontSize,
                        color = ColorProvider(Color.White),
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(modifier = GlanceModifier.width(2.dp))
                Text(
                    text = parts[1],
                    style = TextStyle(
                        fontSize = unitFontSize,
                        color = ColorProvider(Color.White.copy(alpha = 0.6f)),
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        } else {
            Text(
                text = value,
                style = TextStyle(
                    fontSize = valueFontSize,
                    color = ColorProvider(Color.White),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}


/**
 * Emits text, bar and time label directly, with no container of its own. Their arrangement
 * therefore depends on the Column or Row the caller places it in.
 */
@Composable
fun ForecastBarWide(kpValue: Double, period: Int, isCurrent: Boolean = false) {
    val kpText = formatKPValue(kpValue)

    // Show KP number above the bar
    Text(
        text = kpText,
        style = TextStyle(
            fontSize = 10.sp,
            color = ColorProvider(Color.White),
            fontWeight = FontWeight.Bold
        )
    )
    
    // The track is a fixed 60 dp tall, independent of the widget size. The coloured fill is then
    // drawn over it from the bottom, because of BottomCenter alignment and child order.
    Spacer(modifier = GlanceModifier.height(1.dp))
    
    // Visual bar representation with subtle location-like bars
    Box(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(60.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Background bar (subtle)
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(60.dp)
                .background(ColorProvider(Color.White.copy(alpha = 0.1f))),
            contentAlignment = Alignment.TopStart
        ) {
            // Subtle location-like lines in background
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Four 1 dp lines separated by three 15 dp spacers use 49 of the 60 dp. Their
                // widths cycle by index % 3 and come out as 20, 30, 40 and 20 dp.
                repeat(4) { index ->
                    Row(
                        modifier = GlanceModifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = GlanceModifier
                                .height(1.dp)
                                .width((20 + (index % 3) * 10).dp)
                                .background(ColorProvider(Color.White.copy(alpha = 0.15f)))
                        ) { }
                        Spacer(modifier = GlanceModifier.defaultWeight())
                    }
                    if (index < 3) Spacer(modifier = GlanceModifier.height(15.dp))
                }
            }
        }
        
        // Fill bar (representing Kp value)
        val fillHeight = (60 * (kpValue / 9.0)).coerceAtLeast(3.0)
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(fillHeight.dp)
                .background(ColorProvider(getKPBarColor(kpValue))),
            contentAlignment = Alignment.TopStart
        ) {
            // Location-like lines in fill area
            Column(
                modifier = GlanceModifier.fillMaxSize(),
                verticalAlignment = Alignment.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Same line pattern as the track, but shorter (15, 23, 31 and 15 dp) and dark. The
                // lines sit in the fill box, whose height depends on KP.
                repeat(4) { index ->
                    Row(
                        modifier = GlanceModifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = GlanceModifier
                                .height(1.dp)
                                .width((15 + (index % 3) * 8).dp)
                                .background(ColorProvider(Color.Black.copy(alpha = 0.3f)))
                        ) { }
                        Spacer(modifier = GlanceModifier.defaultWeight())
                    }
                    if (index < 3) Spacer(modifier = GlanceModifier.height(15.dp))
                }
            }
        }
    }
    
    Spacer(modifier = GlanceModifier.height(1.dp))

    // Show time below the bar
    val timeText = if (isCurrent) "Now" else "${period * 3}h"
    Text(
        text = timeText,
        style = TextStyle(
            fontSize = 10.sp,
            color = ColorProvider(Color.White.copy(alpha = 0.7f)),
            fontWeight = FontWeight.Medium
        )
    )
}

/**
 * A sized variant of the wide bar. The caller supplies the bar height and font sizes, and the
 * Column aligns to the bottom so bars of different labels share a baseline.
 */
@Composable
fun ForecastBar4x2(
    kpValue: Double,
    index: Int,
    isFirst: Boolean,
    barHeight: Dp,
    valueFontSize: TextUnit,
    hourFontSize: TextUnit,
    modifier: GlanceModifier = GlanceModifier
) {
    Column(
        modifier = modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val kpText = formatKPValue(kpValue)

        Text(
            text = kpText,
            style = TextStyle(
                fontSize = valueFontSize,
                color = ColorProvider(Color.White),
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )

        Spacer(modifier = GlanceModifier.height(2.dp))

        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(barHeight),
            contentAlignment = Alignment.BottomCenter
        ) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(barHeight)
                    .background(ColorProvider(Color.White.copy(alpha = 0.1f))),
                contentAlignment = Alignment.BottomStart
            ) {}

            // The fill scales with the caller's bar height, with a 3 dp floor. For example, a 48
            // dp bar at KP 3 gets 16 dp, drawn over the faint full-height track.
            val fillHeight = (barHeight.value * (kpValue / 9.0)).coerceAtLeast(3.0)
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(fillHeight.dp)
                    .background(ColorProvider(getKPBarColor(kpValue))),
                contentAlignment = Alignment.BottomStart
            ) {}
        }

        Spacer(modifier = GlanceModifier.height(2.dp))

        // The index is multiplied by 3 hours, so index 4 shows "12h". isFirst overrides this with
        // "Now".
        val timeText = if (isFirst) "Now" else "${index * 3}h"
        Text(
            text = timeText,
            style = TextStyle(
                fontSize = hourFontSize,
                color = ColorProvider(Color.White.copy(alpha = 0.72f)),
                fontWeight = FontWeight.Medium
            ),
            maxLines = 1
        )
    }
}

/**
 * Calculate the current forecast period offset based on start date.
 * Returns how many 3-hour periods to skip to show the current time.
 */
fun getCurrentForecastOffset(
    startDateIso: String?,
    totalPeriods: Int
): Int {
    // Both the clock and the parsed start date are read in UTC, so day boundaries and 3-hour slots
    // line up with a UTC-based forecast grid.
    val utcTz = TimeZone.getTimeZone("UTC")
    val now = Calendar.getInstance(utcTz)
    val currentHour = now.get(Calendar.HOUR_OF_DAY)
    // Integer division maps hour 14 to period 4, and hour 23 to period 7.
    val currentPeriod = currentHour / 3 // 0-7 for 3-hour periods
    
    // Without a start date, the current period is used directly, capped at the last index. When
    // totalPeriods is 0, the cap is maxOf(0, −1) = 0.
    if (startDateIso == null) {
        // No start date - assume forecast starts at beginning of current day
        return minOf(currentPeriod, maxOf(0, totalPeriods - 1))
    }
    
    try {
        // Parse the start date
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        dateFormat.timeZone = utcTz
        // The pattern takes only the date part, read at UTC midnight. A null parse result falls
        // back to the same capped current period as a missing date.
        val startDate = dateFormat.parse(startDateIso) ?: return minOf(currentPeriod, maxOf(0, totalPeriods - 1))
        
        val startCal = Calendar.getInstance(utcTz)
        startCal.time = startDate
        
        // Calculate how many days have passed since forecast start
        val daysPassed = Math.floorDiv(now.timeInMillis - startCal.timeInMillis, 86_400_000L).toInt()
        
        // Calculate offset: days passed * 8 periods per day + current period
        val offset = daysPassed * 8 + currentPeriod
        
        // Ensure offset is within valid range
        return when {
            // A future start date makes the offset negative, so the view shows the forecast from
            // its first entry.
            offset < 0 -> 0
            // Past the end of the forecast, the last entry is chosen so the caller still shows one
            // bar, not none. For example, start two days ago at hour 14 gives 2 × 8 + 4 = 20,
            // which becomes 15 when there are 16 periods.
            offset >= totalPeriods -> maxOf(0, totalPeriods - 1)
            else -> offset
        }
    } catch (e: Exception) {
        // Fallback to current hour
        return minOf(currentPeriod, maxOf(0, totalPeriods - 1))
    }
}
