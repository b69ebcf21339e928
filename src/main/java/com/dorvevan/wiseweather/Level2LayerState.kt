/*
 * Per-layer record with a fixed layer id and host, and a reassignable MapView.
 */
package com.dorvevan.wiseweather

import com.mapbox.maps.MapView

internal data class Level2LayerState(
    val layerId: String,
    val host: Level2CustomLayerHost = Level2CustomLayerHost(),
    var mapView: MapView? = null
)
