/*
 * Makes the error view visible and shows the save exception's message in it.
 */
package com.dorvevan.wiseweather

import android.view.View

internal fun WidgetConfigurationActivity.showSpaceWeatherSaveError(e: Exception) {
        errorView.visibility = View.VISIBLE
        errorView.text = "Failed to save settings: ${e.message}"
    }
