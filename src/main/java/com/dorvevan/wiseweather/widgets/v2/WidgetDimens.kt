/*
 * Scales a base size by how the widget's available size compares with a reference size, then
 * clamps the result into [min, max]. It returns Dp or sp. The Min variants use the smaller of
 * width and height as the available size.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared helpers for widget-size-aware dimension scaling.
 */
object WidgetDimens {

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max, so callers must keep
     * min ≤ max.
     */
    fun clamp(value: Float, min: Float, max: Float): Float {
        return value.coerceIn(min, max)
    }

    /**
     * For example, base 16, available 200 and reference 160 give 20, and a max of 18 clamps that
     * to 18.dp. The reference should be nonzero.
     */
    fun scaleDp(base: Float, available: Float, reference: Float, min: Float, max: Float): Dp {
        val dp = clamp(base * (available / reference), min, max)
        return dp.dp
    }

    fun scaleSp(base: Float, available: Float, reference: Float, min: Float, max: Float): TextUnit {
        val sp = clamp(base * (available / reference), min, max)
        return sp.sp
    }

    fun scaleDpMin(base: Float, widthDp: Float, heightDp: Float, reference: Float, min: Float, max: Float): Dp {
        return scaleDp(base, minOf(widthDp, heightDp), reference, min, max)
    }

    fun scaleSpMin(base: Float, widthDp: Float, heightDp: Float, reference: Float, min: Float, max: Float): TextUnit {
        return scaleSp(base, minOf(widthDp, heightDp), reference, min, max)
    }
}
