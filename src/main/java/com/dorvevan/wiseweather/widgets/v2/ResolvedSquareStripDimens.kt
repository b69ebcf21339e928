package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Resolved dims for square preset + strip layout. Separate from
 * [ResolvedSquareDimens]: the strip has only horizontal padding,
 * a narrower set of fields, and its own visibility flags.
 */
internal data class ResolvedSquareStripDimens(
    val padHorizontal: Dp,
    val pin: Dp,
    val pinGap: Dp,
    val iconSize: Dp,
    val iconToTemp: Dp,
    val tempToUnit: Dp,
    val locationSp: TextUnit,
    val tempSp: TextUnit,
    val unitSp: TextUnit,
    val conditionSp: TextUnit,
    val windSp: TextUnit,
    val clusterGap: Dp,
    val beforeRefresh: Dp,
    val showCondition: Boolean,
    val showWind: Boolean,
)
