// Stand-in for the Mapbox Maps SDK's CustomLayerRenderParameters (the SDK is not served here): what
// the renderer hands a custom layer each frame (viewport size in pixels, zoom, and the 4x4
// column-major projection matrix from world-scaled Mercator to clip space).
package com.mapbox.maps

class CustomLayerRenderParameters(
  val width: Double,
  val height: Double,
  val zoom: Double,
  val projectionMatrix: List<Double>,
)
