package com.dorvevan.wiseweather

import android.view.View

internal class LocationErrorUpdate(
    private val activity: WidgetConfigurationActivity,
    private val e: Exception
) {
    operator fun invoke() {
        activity.loadingView.visibility = View.GONE
        activity.errorView.visibility = View.VISIBLE
        // If the exception has no message, the text reads "null".
        activity.errorView.text = "Error fetching location:\n${e.message}"
    }
}
