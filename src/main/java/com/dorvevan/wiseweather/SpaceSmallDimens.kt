package com.dorvevan.wiseweather

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * All widget-layout dimension values for one compact "small" tier.
 */
internal data class SpaceSmallDimens(
    val padH: Dp,           // horizontal content padding
    val padV: Dp,           // vertical content padding
    val headerFont: TextUnit,   // header site-name text
    val kpLabelFont: TextUnit,  // "KP" label above the number
    val kpFont: TextUnit,       // large KP index number
    val severityFont: TextUnit, // storm-severity label
    val metricLabelFont: TextUnit,  // "SOLAR WIND" section headings
    val metricValueFont: TextUnit,  // bold metric values
    val metricUnitFont: TextUnit,   // unit suffix text
    val refreshSize: Dp,        // refresh-button square size
    val headerToKpGap: Dp,      // header row → KP number
    val kpToDividerGap: Dp,     // KP number → solar-wind divider
    val dividerPad: Dp,         // vertical padding around divider line
    val metricRowGap: Dp,       // vertical gap between metric rows
    val severityGap: Dp,        // gap between value text and severity badge
)
