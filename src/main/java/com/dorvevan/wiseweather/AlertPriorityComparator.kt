/*
 * Orders alert JSON objects ascending by the hazard priority of their event string, with a missing
 * event read as empty.
 */
package com.dorvevan.wiseweather

import org.json.JSONObject

class AlertPriorityComparator : Comparator<JSONObject> {
	override fun compare(a: JSONObject, b: JSONObject): Int {
		return compareValues(
			WidgetWeatherDataFetcher.getHazardPriority(a.optString("event", "")),
			WidgetWeatherDataFetcher.getHazardPriority(b.optString("event", "")),
		)
	}
}
