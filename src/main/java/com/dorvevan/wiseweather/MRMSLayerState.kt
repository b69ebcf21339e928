/*
 * Per-map record of the custom layer id, the host that renders it and the MapView it was last
 * attached to.
 */
package com.dorvevan.wiseweather

import com.mapbox.maps.MapView

internal data class MRMSLayerState(
    val layerId: String,
    val host: MRMSCustomLayerHost = MRMSCustomLayerHost(),
    var mapView: MapView? = null,
)
