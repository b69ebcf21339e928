// Stand-in for the Mapbox Maps SDK's LineLayer and its lineLayer builder (the SDK is not served
// here): a line layer over a source, keeping the paint and layout properties it is given under
// their style-spec names.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin

class LineLayer(override val layerId: String, val sourceId: String) : Layer() {
  internal val properties = LinkedHashMap<String, Any>()

  fun lineColor(lineColor: String) = apply { properties["line-color"] = lineColor }
  fun lineWidth(lineWidth: Double) = apply { properties["line-width"] = lineWidth }
  fun lineOpacity(lineOpacity: Double) = apply { properties["line-opacity"] = lineOpacity }
  fun lineCap(lineCap: LineCap) = apply { properties["line-cap"] = lineCap.value }
  fun lineJoin(lineJoin: LineJoin) = apply { properties["line-join"] = lineJoin.value }
}

fun lineLayer(layerId: String, sourceId: String, block: LineLayer.() -> Unit): LineLayer =
  LineLayer(layerId, sourceId).apply(block)
