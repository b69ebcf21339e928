package com.dorvevan.wiseweather

import android.view.View
import android.widget.Toast

internal fun WidgetConfigurationActivity.showSearchFailure(e: Exception) {
        // A short toast; the spinner stops, and the current list and other views stay as they were.
        loadingView.visibility = View.GONE
        Toast.makeText(this, "Search failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
