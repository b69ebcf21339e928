/*
 * Bundles two integer counts, ni and nj, with north, west, south and east coordinate bounds.
 */
package com.dorvevan.wiseweather

internal data class RendererMeta(
    val ni:         Int,
    val nj:         Int,
    val northLat:   Double,
    val westLon:    Double,
    val southLat:   Double,
    val eastLon:    Double
)
