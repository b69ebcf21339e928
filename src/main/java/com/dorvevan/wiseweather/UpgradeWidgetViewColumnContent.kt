/*
 * Shows the locked-state message inside the upgrade widget's Column. The message is a bold title
 * built from widgetSize plus " Widget", followed by "Upgrade to Pro" and "Tap to unlock" in
 * smaller white text that fades further on each line. It implements (ColumnScope) -> Unit, so an
 * instance can be passed as Column content. For example, widgetSize "Medium" gives the title
 * "Medium Widget".
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Inner composable function for the Column in UpgradeWidgetView
 */
internal class UpgradeWidgetViewColumnContent(
    private val widgetSize: String
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
            // The font sizes step down from 16 sp to 14 sp to 11 sp, and the alpha steps down from
            // 1.0 to 0.9 to 0.7, so each line reads as less prominent than the one before.
            Text(
                text = "${widgetSize} Widget",
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = ColorProvider(Color.White)
                )
            )
            
            // The 8 dp gap here separates the title from the prompt. The 4 dp gap below keeps the
            // two prompt lines close together as one unit.
            Spacer(modifier = GlanceModifier.height(8.dp))
            
            Text(
                text = "Upgrade to Pro",
                style = TextStyle(
                    fontSize = 14.sp,
                    color = ColorProvider(Color.White.copy(alpha = 0.9f))
                )
            )
            
            Spacer(modifier = GlanceModifier.height(4.dp))
            
            Text(
                text = "Tap to unlock",
                style = TextStyle(
                    fontSize = 11.sp,
                    color = ColorProvider(Color.White.copy(alpha = 0.7f))
                )
            )
    }
}
