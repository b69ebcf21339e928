// Stand-in for the Mapbox Maps SDK's CustomLayer (the SDK is not served here): a style layer drawn
// by the app's own CustomLayerHost, which it keeps.
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.CustomLayerHost

class CustomLayer(
  override val layerId: String,
  val host: CustomLayerHost,
) : Layer()
