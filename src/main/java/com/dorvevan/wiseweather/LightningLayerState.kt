/*
 * Per-map record pairing a layer id and host with its resolved MapView.
 */
package com.dorvevan.wiseweather

import com.mapbox.maps.MapView

internal data class LightningLayerState(
    val layerId: String,
    val host: LightningCustomLayerHost,
    var mapView: MapView? = null
)
