// Stand-in for the Mapbox Maps SDK's GeoJsonSource and its geoJsonSource builder (the SDK is not
// served here): a style source holding the GeoJSON feature collection last set on it.
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource(override val sourceId: String) : Source() {
  /** The features the source holds now, null until set. */
  @Volatile var data: FeatureCollection? = null
    private set

  fun featureCollection(value: FeatureCollection) = apply { data = value }
}

fun geoJsonSource(id: String, block: GeoJsonSource.() -> Unit): GeoJsonSource =
  GeoJsonSource(id).apply(block)
