// Stand-in for the Mapbox Maps SDK's LineCap property values (the SDK is not served here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineCap(val value: String) {
  ROUND("round"),
}
