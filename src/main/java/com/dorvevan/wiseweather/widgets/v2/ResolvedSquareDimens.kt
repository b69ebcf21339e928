package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Square-cell chrome dims. Padding is held per side, and textPadStart
 * sets the text's inset from the start edge separately.
 */
internal data class ResolvedSquareDimens(
    val padStart: Dp,
    val padEnd: Dp,
    val padTop: Dp,
    val padBottom: Dp,
    val textPadStart: Dp,
    val locationPin: Dp,
    val locationPinGap: Dp,
    val iconSize: Dp,
    val iconToTemp: Dp,
    val locationSp: TextUnit,
    val tempSp: TextUnit,
    val tempUnitSp: TextUnit,
    val tempUnitTopPad: Dp,
    val conditionSp: TextUnit,
    val windSp: TextUnit,
    // Gap between the location header and the temperature row. Independent
    // from iconToTemp.
    val locationToTempGap: Dp,
    // Gap between the temperature row and the condition summary below.
    val tempToConditionGap: Dp,
    // Gap between the condition summary and the line below it.
    val conditionToWindGap: Dp,
    val showWind: Boolean,
)
