// Stand-in for the Mapbox Maps SDK's style Layer base class (the SDK is not served here): a style
// layer known by its id.
package com.mapbox.maps.extension.style.layers

abstract class Layer {
  abstract val layerId: String
}
