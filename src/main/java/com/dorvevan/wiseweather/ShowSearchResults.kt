/*
 * Puts search results into the shared locations list and hides the spinner. It then shows either a
 * no-results message naming the query, or the list.
 */
package com.dorvevan.wiseweather

import android.view.View
import com.dorvevan.wiseweather.WidgetConfigurationActivity.LocationAdapter
import com.dorvevan.wiseweather.WidgetConfigurationActivity.LocationOption

internal fun WidgetConfigurationActivity.showSearchResults(searchResults: List<LocationOption>, query: String) {
        locations.clear()
        locations.addAll(searchResults)
        loadingView.visibility = View.GONE

        if (searchResults.isEmpty()) {
            errorView.text = "No results found for \"$query\""
            errorView.visibility = View.VISIBLE
            locationListView.visibility = View.GONE
        } else {
            errorView.visibility = View.GONE
            locationListView.visibility = View.VISIBLE

            // The adapter and click listener are created only on the first non-empty result. Later
            // searches reuse them and just notify, and the listener reads the shared locations
            // list by tapped position.
            if (locationListView.adapter == null) {
                val adapter = LocationAdapter()
                locationListView.adapter = adapter
                locationListView.setOnItemClickListener { _, _, position, _ ->
                    saveLocationAndFinish(locations[position])
                }
            }
            (locationListView.adapter as? LocationAdapter)?.notifyDataSetChanged()
        }
    }
