// Stand-in for the Mapbox Maps SDK's Style (the SDK is not served here): a map style holding its
// sources by id and its layers in drawing order (first drawn first). Layers and sources are added
// through the style extension functions (addSource, addLayer, addLayerBelow), as in the SDK.
package com.mapbox.maps

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style internal constructor() {
  private val sources = LinkedHashMap<String, Source>()
  private val layers = ArrayList<Layer>()

  /** The layers in drawing order, bottom first. */
  internal val styleLayers: List<Layer>
    get() = layers.toList()

  fun styleSourceExists(sourceId: String): Boolean = sources.containsKey(sourceId)

  fun styleLayerExists(layerId: String): Boolean = layers.any { it.layerId == layerId }

  /** Removes the layer; returns false when the style has no layer with that id. */
  fun removeStyleLayer(layerId: String): Boolean = layers.removeAll { it.layerId == layerId }

  @PublishedApi
  internal fun styleSource(sourceId: String): Source? = sources[sourceId]

  internal fun addStyleSource(source: Source) {
    check(!sources.containsKey(source.sourceId)) { "Source ${source.sourceId} already exists" }
    sources[source.sourceId] = source
  }

  /** Adds the layer directly below the layer [below], or on top when [below] is null. */
  internal fun addStyleLayer(layer: Layer, below: String?) {
    check(!styleLayerExists(layer.layerId)) { "Layer ${layer.layerId} already exists" }
    if (below == null) {
      layers.add(layer)
      return
    }
    val index = layers.indexOfFirst { it.layerId == below }
    check(index >= 0) { "Layer $below is not in the style" }
    layers.add(index, layer)
  }
}
