// Stand-in for the Mapbox Maps SDK's SymbolLayer and its symbolLayer builder (the SDK is not
// served here): a symbol (text) layer over a source, keeping the properties it is given under their
// style-spec names.
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.TextAnchor

class SymbolLayer(override val layerId: String, val sourceId: String) : Layer() {
  internal val properties = LinkedHashMap<String, Any>()

  fun textField(textField: Expression) = apply { properties["text-field"] = textField }
  fun textSize(textSize: Double) = apply { properties["text-size"] = textSize }
  fun textColor(textColor: String) = apply { properties["text-color"] = textColor }
  fun textHaloColor(textHaloColor: String) = apply { properties["text-halo-color"] = textHaloColor }
  fun textHaloWidth(textHaloWidth: Double) = apply { properties["text-halo-width"] = textHaloWidth }
  fun textAllowOverlap(textAllowOverlap: Boolean) = apply { properties["text-allow-overlap"] = textAllowOverlap }
  fun textIgnorePlacement(textIgnorePlacement: Boolean) = apply { properties["text-ignore-placement"] = textIgnorePlacement }
  fun textAnchor(textAnchor: TextAnchor) = apply { properties["text-anchor"] = textAnchor.value }
  fun textOffset(textOffset: List<Double>) = apply { properties["text-offset"] = textOffset }
}

fun symbolLayer(layerId: String, sourceId: String, block: SymbolLayer.() -> Unit): SymbolLayer =
  SymbolLayer(layerId, sourceId).apply(block)
