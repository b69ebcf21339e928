/*
 * Shows a short failure toast, then closes the configuration activity.
 */
package com.dorvevan.wiseweather

import android.widget.Toast

private fun WidgetConfigurationActivity.saveLocationFailure() {
            Toast.makeText(this, "Failed to configure widget", Toast.LENGTH_SHORT).show()
            finish()
        }
