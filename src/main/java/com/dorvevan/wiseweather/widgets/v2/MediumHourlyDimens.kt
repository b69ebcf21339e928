package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Every dimension the medium-hourly v2 layout renders at a specific point size.
 * The layout reads all of its sizes from one instance, so differing render paths
 * cannot re-declare differing sizes.
 */
internal data class MediumHourlyDimens(
    // Outer padding.
    val padH: Dp, val padV: Dp,
    // Header text.
    val locationSp: TextUnit,
    val hazardTitleSp: TextUnit, val hazardBadgeSp: TextUnit, val tempSp: TextUnit,
    // Current-conditions section.
    val iconCurrent: Dp, val leftColWidth: Dp,
    val conditionSp: TextUnit, val conditionMaxLines: Int,
    val feelsSp: TextUnit, val hiLoSp: TextUnit, val arrowSp: TextUnit,
    // Hourly-forecast row.
    val hourLabelSp: TextUnit, val hourIcon: Dp, val precipSp: TextUnit,
    val hourTempSp: TextUnit, val hourWindSp: TextUnit,
    // Vertical rhythm.
    val headerToBodySpacer: Dp, val bodySpacerSmall: Dp,
    val conditionRowHeight: Dp, val precipRowHeight: Dp, val feelsTopGap: Dp,
    // Condition-anchor + hourly-slot metrics.
    val hazardPadH: Dp, val hazardPadV: Dp, val hazardInnerH: Dp,
    val headerRowHeight: Dp, val gapHeader: Dp, val gapLocationToHazard: Dp,
    val locationPinSize: Dp, val locationPinGap: Dp,
    val iconTempGap: Dp, val hourColPadH: Dp,
    val afterHourLabel: Dp, val afterHourIcon: Dp,
    val precipPlaceholder: Dp, val forecastLowPlaceholder: Dp,
)
