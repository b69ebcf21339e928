/*
 * Runs one location search for the configuration screen. It queries the US and then Canada, keeps
 * whichever lookups succeeded, merges and dedupes the hits by coordinates, orders and trims them
 * to ten, and shows them on the main thread. It fails only when both countries fail; cancellation
 * ends it without touching the UI.
 */
package com.dorvevan.wiseweather

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun WidgetConfigurationActivity.searchLocationsWork(query: String) {
    try {
        Log.d("WidgetConfig", "Searching for: $query")
        val usAttempt = runCatching { searchOpenMeteoCountry(query, "US") }
        val caAttempt = runCatching { searchOpenMeteoCountry(query, "CA") }
        // When both lookups fail, the search itself has failed.
        usAttempt.exceptionOrNull()?.takeIf { caAttempt.isFailure }?.let { throw it }
        val usResults = usAttempt.getOrDefault(emptyList())
        val caResults = caAttempt.getOrDefault(emptyList())
        // Drop duplicates by coordinates, then keep the ten best matches.
        val trimmed = (usResults + caResults)
            .distinctBy { "${it.latitude}_${it.longitude}" }
            .sortedWith(PopulationDescending())
            .take(10)
        withContext(Dispatchers.Main) { showSearchResults(trimmed, query) }
    } catch (exception: Exception) {
        // A cancelled job arrives here as CancellationException, either from the rethrow above or
        // from withContext, and returns leaving the screen untouched.
        if (exception is CancellationException) {
            return
        }
        Log.e("WidgetConfig", "Search error: ${exception.message}", exception)
        withContext(Dispatchers.Main) { showSearchFailure(exception) }
    }
}
