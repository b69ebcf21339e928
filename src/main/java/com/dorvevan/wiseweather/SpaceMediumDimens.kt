/*
 * Groups Compose Dp spacing values (padding, widths, gaps, bar and refresh sizes) and TextUnit
 * font sizes for titles, Kp, severity, metrics and forecasts into one immutable data class, so a
 * caller can pass or copy a whole sizing set at once.
 */
package com.dorvevan.wiseweather

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

internal data class SpaceMediumDimens(
    val padH:            Dp,
    val padV:            Dp,
    val leftWidth:       Dp,
    val dividerSpace:    Dp,
    val refreshSize:     Dp,
    val titleSp:         TextUnit,
    val kpLabelSp:       TextUnit,
    val kpSp:            TextUnit,
    val severitySp:      TextUnit,
    val metricLabelSp:   TextUnit,
    val metricValueSp:   TextUnit,
    val metricUnitSp:    TextUnit,
    val forecastTitleSp: TextUnit,
    val forecastValueSp: TextUnit,
    val forecastHourSp:  TextUnit,
    val headerGap:       Dp,
    val metricGap:       Dp,
    val forecastGap:     Dp,
    val barHeight:       Dp
)
