/*
 * Hides the loading view and shows a fixed message asking the user to enable location services.
 */
package com.dorvevan.wiseweather

import android.view.View

internal class LocationUnavailableUpdate(
    private val activity: WidgetConfigurationActivity
) {
    operator fun invoke() {
        activity.loadingView.visibility = View.GONE
        activity.errorView.visibility = View.VISIBLE
        activity.errorView.text = "Could not get current location.\nPlease enable location services."
    }
}
