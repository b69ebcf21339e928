package com.dorvevan.wiseweather

import android.widget.Toast

internal fun WidgetConfigurationActivity.showSearchFailure(e: Exception) {
        // A short toast only. The current list and views stay as they were.
        Toast.makeText(this, "Search failed: ${e.message}", Toast.LENGTH_SHORT).show()
    }
