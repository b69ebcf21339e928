// Stand-in for the Mapbox Maps SDK's style Expression (the SDK is not served here): an expression
// as its operator and arguments, e.g. ["get", "label"] reads a feature property.
package com.mapbox.maps.extension.style.expressions.generated

class Expression private constructor(val operator: String, val arguments: List<Any>) {
  override fun toString(): String =
    (listOf(operator) + arguments).joinToString(prefix = "[", postfix = "]") { "\"$it\"" }

  companion object {
    /** Reads the feature property [key]. */
    fun get(key: String): Expression = Expression("get", listOf(key))
  }
}
