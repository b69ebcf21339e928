// Stand-in for the Mapbox Maps SDK's CameraState (the SDK is not served here): the map camera as
// it stands (centre, padding, zoom, bearing, pitch).
package com.mapbox.maps

import com.mapbox.geojson.Point

data class CameraState(
  val center: Point,
  val padding: EdgeInsets,
  val zoom: Double,
  val bearing: Double,
  val pitch: Double,
)
