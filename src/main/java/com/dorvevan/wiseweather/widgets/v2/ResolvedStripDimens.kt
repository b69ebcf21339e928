package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Resolved sizes and spacings for the compact strip layout.
 */
internal data class ResolvedStripDimens(
        val barHeight: Dp,
        val cornerRadius: Dp,
        val padHorizontal: Dp,
        val pin: Dp,
        val afterPin: Dp,
        val headerSp: TextUnit,
        val tempSp: TextUnit,
        val unitSp: TextUnit,
        val conditionSp: TextUnit,
        val loadingBodySp: TextUnit,
        val weatherIcon: Dp,
        val iconToTemp: Dp,
        val tempToUnit: Dp,
        val tempToCondition: Dp,
        val unitSuperscriptPad: Dp,
        val beforeRefresh: Dp,
)
