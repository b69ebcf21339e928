/*
 * Shows the exception message in the error view and hides the loading view, leaving the activity
 * open.
 */
package com.dorvevan.wiseweather

import android.view.View

internal fun WidgetConfigurationActivity.saveRadarLocationFailure(e: Exception) {
        errorView.visibility = View.VISIBLE
        errorView.text = "Failed to configure radar: ${e.message}"
        loadingView.visibility = View.GONE
    }
