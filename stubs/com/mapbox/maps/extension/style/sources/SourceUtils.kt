// Stand-in for the Mapbox Maps SDK's source extension functions on Style (the SDK is not served
// here): add a source to the style, and find one by id and type.
@file:JvmName("SourceUtils")

package com.mapbox.maps.extension.style.sources

import com.mapbox.maps.Style

fun Style.addSource(source: Source) {
  addStyleSource(source)
}

/** The source with this id when it is a [T], else null. */
inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = styleSource(sourceId) as? T
