/*
 * Immutable holder of two Int and four Double values, with data-class equality.
 */
package com.dorvevan.wiseweather

internal data class FallbackFrameMeta(val ni: Int, val nj: Int, val lat0: Double, val lon0: Double, val dLat: Double, val dLon: Double)
