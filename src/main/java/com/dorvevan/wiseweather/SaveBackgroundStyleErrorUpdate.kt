/*
 * Shows a save failure with the exception's message, and leaves the loading view's visibility as
 * it was.
 */
package com.dorvevan.wiseweather

import android.view.View

internal class SaveBackgroundStyleErrorUpdate(
    private val activity: WidgetConfigurationActivity,
    private val e: Exception
) {
    operator fun invoke() {
        activity.errorView.visibility = View.VISIBLE
        activity.errorView.text = "Failed to save settings: ${e.message}"
    }
}
