/*
 * Checks the radio button that matches the stored space weather background name, matching the name
 * to a button by its position.
 */
package com.dorvevan.wiseweather

import android.widget.RadioGroup
import kotlin.jvm.internal.Ref

internal class SelectSpaceWeatherBackgroundOption(
    private val activity: WidgetConfigurationActivity,
    private val existingOption: Ref.ObjectRef<String>
) {
    operator fun invoke() {
        val group = activity.findViewById<RadioGroup>(R.id.background_style_group)
        // Radio buttons are laid out in the same order as this list
        val supportedModes = listOf("Aurora", "KP Nebula", "Deep Space", "Cosmic", "Stellar", "Transparent")
        val index = supportedModes.indexOf(existingOption.element)
        // indexOf gives -1 for an unknown name. The bounds check also skips positions past the
        // last child: "Transparent" (index 5) with only five buttons leaves the selection
        // unchanged.
        if (index >= 0 && index < group.childCount) {
            group.check(group.getChildAt(index).id)
        }
    }
}
