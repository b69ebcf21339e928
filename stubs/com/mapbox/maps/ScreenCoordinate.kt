// Stand-in for the Mapbox Maps SDK's ScreenCoordinate (the SDK is not served here): a pixel
// position in the map view, x to the right and y down, from the view's top-left corner.
package com.mapbox.maps

data class ScreenCoordinate(val x: Double, val y: Double)
