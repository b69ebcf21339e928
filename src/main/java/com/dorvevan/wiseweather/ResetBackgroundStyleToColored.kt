/*
 * Forces the background style radio group back to the colored choice, whatever was selected
 * before.
 */
package com.dorvevan.wiseweather

import android.widget.RadioGroup

internal class ResetBackgroundStyleToColored(
    private val activity: WidgetConfigurationActivity
) {
    operator fun invoke() {
        activity.findViewById<RadioGroup>(R.id.background_style_group).check(R.id.background_colored)
    }
}
