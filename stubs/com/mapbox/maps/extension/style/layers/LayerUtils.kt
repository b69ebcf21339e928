// Stand-in for the Mapbox Maps SDK's layer extension functions on Style (the SDK is not served
// here): add a layer on top of the style, or directly below another layer.
@file:JvmName("LayerUtils")

package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.Style

fun Style.addLayer(layer: Layer) {
  addStyleLayer(layer, null)
}

fun Style.addLayerBelow(layer: Layer, below: String?) {
  addStyleLayer(layer, below)
}
