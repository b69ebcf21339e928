/*
 * Two-value enum naming the Strip and Column layout tiers.
 */
package com.dorvevan.wiseweather.widgets.v2

internal enum class SquareLayoutTier {
    Strip,
    Column,
}
