// Stand-in for the Mapbox Maps SDK's style Source base class (the SDK is not served here): a style
// source known by its id.
package com.mapbox.maps.extension.style.sources

abstract class Source {
  abstract val sourceId: String
}
