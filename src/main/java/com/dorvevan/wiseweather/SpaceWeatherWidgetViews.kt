/*
 * Draws the space-weather home-screen widget with Glance in three states: not yet set up (a black
 * placeholder that opens the app), a "pro wall" screen, and the live data view. The live view
 * reads the widget's current size and turns it into paddings, gaps and text sizes through
 * resolveSpaceSmallDimens. Both the pro wall and the live view take their background from
 * getSpaceWeatherBackgroundColor, using the chosen option and the KP index. The three full-widget
 * views each wrap a content helper in a full-size clickable Box. That helper returns a function,
 * which the Box then invokes to add the inner layout.
 */
package com.dorvevan.wiseweather

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.widgets.v2.WidgetDimens

/**
 * Reference size for scaling: each scaled value is multiplied by size / 110. At a 110 dp height or
 * side, a scaled value equals its base number.
 */
private const val SPACE_SMALL_REF_DP = 110f

/**
 * Turns the widget size in dp into every padding, gap and font size of the small layout. Each
 * value is picked by size class, optionally scaled by the 110 dp reference, then clamped to a
 * fixed range. The KP block gets whatever height is left after everything else, within 22..38 when
 * compact and 22..54 otherwise.
 */
private fun resolveSpaceSmallDimens(widthDp: Float, heightDp: Float): SpaceSmallDimens {
    val h = heightDp.coerceAtLeast(1f)
    val w = widthDp.coerceAtLeast(1f)
    // Since 92 < 118, any ultra height is also compact. Values below test ultra first, so they
    // fall back to the compact and then the normal case.
    val ultra = h < 92f
    val compact = h < 118f
    fun clamp(v: Float, lo: Float, hi: Float) = WidgetDimens.clamp(v, lo, hi)
    val padH = clamp(10f * (w.coerceAtMost(h) / SPACE_SMALL_REF_DP), 6f, 14f)
    // In these if/else chains the `* (h / SPACE_SMALL_REF_DP)` binds only to the last branch.
    // Ultra and compact heights get the fixed numbers; only taller widgets scale. For example, h =
    // 200 gives padV = 7 * 1.818 = 12.7, which is clamped to 10.
    val padV = clamp(if (ultra) 4f else if (compact) 5f else 7f * (h / SPACE_SMALL_REF_DP), 3f, 10f)
    val titleSp = clamp(if (ultra) 12f else if (compact) 13f else 14f * (h / SPACE_SMALL_REF_DP), 11f, 17f)
    val updatedSp = clamp(if (ultra) 9f else 10f, 8f, 12f)
    val kpSp = clamp(if (ultra) 12f else 13f, 11f, 17f)
    val unitSp = clamp(if (ultra) 10f else if (compact) 11f else 12f * (h / SPACE_SMALL_REF_DP), 9f, 15f)
    val kpLabelSp = clamp(if (ultra) 12f else if (compact) 14f else 16f * (h / SPACE_SMALL_REF_DP), 11f, 22f)
    val rowLabelSp = clamp(if (ultra) 8f else if (compact) 9f else 10f * (h / SPACE_SMALL_REF_DP), 7f, 13f)
    // These small values become dp spacings in the returned dimens, and they also count toward the
    // reserved height below.
    val rowValueSp = clamp(if (ultra) 1f else if (compact) 2f else 3f, 0f, 5f)
    val rowUnitSp = clamp(if (ultra) 1f else if (compact) 2f else 3f, 0f, 5f)
    val swGap = clamp(if (ultra) 2f else 4f, 1f, 6f)
    val kpGap = clamp(if (ultra) 1f else if (compact) 2f else 4f, 0f, 6f)
    val kpLabelGap = clamp(if (ultra) 5f else 7f, 4f, 10f)
    val iconSize = clamp(13f * (w.coerceAtMost(h) / SPACE_SMALL_REF_DP), 11f, 16f).dp

    // Vertical space taken by everything except the large KP block
    val reserved =
        2f * padV + titleSp + rowValueSp + updatedSp + rowUnitSp + 1f + swGap +
            (kpLabelSp * 3f + kpGap * 2f + 3f) + (if (compact) 6f else 8f)
    // The floor of 22 keeps the KP block from collapsing when reserved space exceeds the height.
    // At h = 140, reserved is about 135.9, leaving 4.1, which is raised to 22. At h = 200,
    // reserved is 143, leaving 57; times 0.98 that is 55.9, which is clamped to 54.
    val availableDp = (h - reserved).coerceAtLeast(22f)
    val kpBlockH = availableDp * 0.98f
    val kpBlockClamped = clamp(
        kpBlockH,
        22f,
        if (compact) 38f else 54f,
    )
    // The arguments are positional, so their order must follow the SpaceSmallDimens constructor's
    // parameter order exactly.
    return SpaceSmallDimens(
        padH.dp,
        padV.dp,
        titleSp.sp,
        updatedSp.sp,
        kpBlockClamped.sp,
        kpSp.sp,
        unitSp.sp,
        kpLabelSp.sp,
        rowLabelSp.sp,
        iconSize,
        rowValueSp.dp,
        rowUnitSp.dp,
        swGap.dp,
        kpGap.dp,
        kpLabelGap.dp,
    )
}

/**
 * Builds a click action that starts MainActivity, for use as the unconfigured widget's
 * openAppAction.
 */
internal fun createOpenAppActionSpace(context: Context): Action =
    actionStartActivity(ComponentName(context, MainActivity::class.java))

@Composable
fun UnconfiguredSpaceWeatherWidgetView(
    openAppAction: Action,
    refreshAction: Action,
) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color.Black))
            .clickable(openAppAction),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The helper returns a function that takes the Column's scope; passing `this` places
            // its children inside this padded column.
            UnconfiguredSpaceWeatherWidgetViewContent(refreshAction)(this)
        }
    }
}

@Composable
fun SpaceWeatherProWallView(
    reconfigureAction: Action,
    refreshAction: Action,
    backgroundOption: SpaceWeatherBackgroundOption,
    kpIndex: Double,
    compact: Boolean = false,
) {
    // The wall uses the same KP-based background as the data view. It has no data object, so the
    // caller supplies kpIndex directly.
    val backgroundModel = getSpaceWeatherBackgroundColor(backgroundOption, kpIndex)
    // Compact mode shrinks the lock text from 24 to 20 sp, the message from 12 to 11 sp, and the
    // spacer from 10 to 8 dp.
    val barSp     = if (compact) 20 else 24
    val titleSp   = if (compact) 11 else 12
    val padV      = if (compact) 8 else 10

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundModel)
            .clickable(reconfigureAction),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(8.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SpaceWeatherProWallViewContent(
                refreshAction = refreshAction,
                lockFontSize = barSp.sp,
                spacer = padV.dp,
                messageFont = titleSp.sp,
            )(this)
        }
    }
}

@Composable
fun SpaceWeatherContentView(
    context: Context,
    data: SpaceWeatherWidgetData,
    reconfigureAction: Action,
    refreshAction: Action,
    backgroundOption: SpaceWeatherBackgroundOption,
    isWidgetSmall: Boolean = false,
) {
    val backgroundModel = getSpaceWeatherBackgroundColor(backgroundOption, data.kpIndex)
    val size = LocalSize.current
    val widthDp = size.width.value.coerceAtLeast(1f)
    val heightDp = size.height.value.coerceAtLeast(1f)
    // The dimens are recomputed only when the measured width or height changes, not on every
    // recomposition.
    val dimens = remember(widthDp, heightDp) {
        resolveSpaceSmallDimens(widthDp, heightDp)
    }

    // The severity label is shown as text and also decides the layout: labels starting with "G"
    // are stacked beside the KP value.
    val kpLabel = getKpSeverityLabel(data.kpIndex)
    // A label starting with "G" is stacked on two lines next to the KP value.
    val hideKpUnit = kpLabel.startsWith("G")

    // A missing reading shows "--". Speed prints with plain toString.
    val speedValue = data.solarWindSpeed?.toString() ?: "--"
    // String.format with no locale uses the device's default locale, so 3.14 shows as "3.1" or
    // "3,1" depending on the region.
    val bzVal = data.bzValue?.let { String.format("%.1f", it) } ?: "--"
    val densityVal = data.density?.let { String.format("%.1f", it) } ?: "--"

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(backgroundModel)
            .padding(
                start = dimens.padH,
                top = dimens.padV,
                end = dimens.padH,
                bottom = dimens.padV,
            )
            .clickable(reconfigureAction),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(modifier = GlanceModifier.fillMaxSize()) {
            // Unlike the other views' helpers, this one is invoked with no scope argument.
            SpaceWeatherContentViewContent(
                d = dimens,
                refreshAction = refreshAction,
                data = data,
                shouldStackLabel = hideKpUnit,
                severityLabel = kpLabel,
                windValue = speedValue,
                bzValue = bzVal,
                densityValue = densityVal,
            )()
        }
    }
}

@Composable
fun SpaceWeatherDataRow(
    label: String,
    value: String,
    unit: String,
    valueFontSize: TextUnit,
    labelFontSize: TextUnit = 10.sp,
    unitFontSize: TextUnit = 8.sp,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // defaultWeight lets the label take all width the value and unit leave free, which pushes
        // them to the right edge. A long label is cut to one line.
        Text(
            text = label,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.8f)),
                fontSize = labelFontSize,
                fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
        Row(
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SpaceWeatherDataRowContent(
                value = value,
                valueFontSize = valueFontSize,
                unit = unit,
                unitFontSize = unitFontSize,
            )(this)
        }
    }
}
