/*
 * Holds the chosen weather provider key, default "nws", and matches it, ignoring case and
 * surrounding spaces, against three accepted spellings.
 */
package com.dorvevan.wiseweather

/**
 * Widget-relevant app preferences (stored under `widgetAppPreferences`).
 */
internal data class WidgetAppPreferences(
  val weatherProvider: String = "nws"
) {
  fun prefersOpenMeteo(): Boolean {
    val key = weatherProvider.trim().lowercase()
    return key == "openmeteo" || key == "open-meteo" || key == "weatherapi"
  }
}
