// Stand-in for the Mapbox Maps SDK's LineJoin property values (the SDK is not served here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineJoin(val value: String) {
  ROUND("round"),
}
