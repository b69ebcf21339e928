/*
 * Draws an optional rounded-rectangle background sized to the given width and height, then places
 * the supplied content in a full-size Box through ShellContent.
 */
package com.dorvevan.wiseweather.widgets.v2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize

internal class ShellBackgroundContent(
    private val backgroundColor: Color?,
    private val widthDp: Float,
    private val layoutHeightDp: Float,
    private val content: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null color emits no background, but the Box below is still emitted.
        backgroundColor?.let { bg ->
            WidgetRoundedRectBackground(bg, widthDp, layoutHeightDp, 20f)
        }

        Box(modifier = GlanceModifier.fillMaxSize(), content = { ShellContent(content)() })
    }
}
