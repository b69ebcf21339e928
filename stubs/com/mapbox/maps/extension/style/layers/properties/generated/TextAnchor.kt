// Stand-in for the Mapbox Maps SDK's TextAnchor property values (the SDK is not served here).
package com.mapbox.maps.extension.style.layers.properties.generated

enum class TextAnchor(val value: String) {
  BOTTOM("bottom"),
}
