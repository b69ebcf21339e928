/*
 * Builds the Glance layout for the one-row weather strip and the tap action that opens the app.
 * StripWidgetContent reads the unit preferences, decides day or night and formats the current,
 * high and low temperatures. It then scales every size from the widget's current height and draws
 * a single row: icon, location, current temperature, a flexible gap and a high/low summary. The
 * background is transparent when the caller asks for it; otherwise its colour comes from the
 * condition.
 */
package com.dorvevan.wiseweather

import android.content.ComponentName
import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.action.Action
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.dorvevan.wiseweather.widgets.v2.resolveWidgetIsDaytime

/**
 * The whole strip is given this action as its click target in StripWidgetContent, so a tap
 * anywhere launches MainActivity.
 */
internal fun createStripOpenAppAction(context: Context): Action =
    actionStartActivity(ComponentName(context, MainActivity::class.java))

@Suppress("DEPRECATION")
@Composable
internal fun StripWidgetContent(
    context: Context,
    data: WidgetWeatherData,
    openAppAction: Action,
    transparentBackground: Boolean,
) {
    // Unit preferences are read on each composition, so a change of units appears at the next
    // redraw without needing new weather data.
    val unitPrefs = WidgetUnitPrefsLoader.load(context)
    // The same day/night result picks both the background colour and the icon variant, which keeps
    // the two consistent.
    val isDaytime = resolveWidgetIsDaytime(data)
    val currentTemp = displayCurrentTemp(data, unitPrefs)
    // High and low both come from data.displayTemps, the same source whose isEveningMode flag
    // later picks the summary format.
    val displayHigh = displayTempFromF(data.displayTemps.high, unitPrefs)
    val displayLow  = displayTempFromF(data.displayTemps.low,  unitPrefs)
    // A transparent background skips the condition colour entirely, leaving only white text and
    // the icon over the launcher.
    val stripBgColor = if (transparentBackground) {
        ColorProvider(Color.Transparent)
    } else {
        getConditionBasedColor(isDaytime, data.current.icon, data.current.condition)
    }

    val sizeClass = LocalSize.current
    val baseHeight = 48f  // Standard strip height in dp
    // The height is compared with a 48dp baseline and clamped to 0.8–1.3. For example, a 60dp
    // strip gives 1.25, so the icon is 40dp and the location font 21.25sp. A 30dp strip would give
    // 0.625, which is raised to 0.8 (icon 25.6dp); an 80dp strip is capped at 1.3 (icon 41.6dp).
    val heightScale = (sizeClass.height.value / baseHeight).coerceIn(0.8f, 1.3f)

    // Scale fonts and dimensions based on actual widget height
    val scaledIconSize = (32f * heightScale).dp
    val scaledMainFont = (17f * heightScale).sp
    val scaledTempFont = (20f * heightScale).sp
    val scaledHiLoFont = (14f * heightScale).sp
    val scaledSpacing = (6f * heightScale).dp
    val scaledPaddingH = (14f * heightScale).dp
    val scaledPaddingV = (4f * heightScale).dp

    // The modifier order matters: padding is applied inside the background colour, so the coloured
    // area fills the full widget while the content is inset.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(stripBgColor)
            .padding(horizontal = scaledPaddingH, vertical = scaledPaddingV)
            .clickable(openAppAction),
        contentAlignment = Alignment.CenterStart
    ) {
        // The row fills the width so that the weighted spacer below has room to push the high/low
        // text to the right edge.
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weather Icon (left)
            Image(
                provider = ImageProvider(getWeatherIconResource(data.current.icon, isDaytime)),
                contentDescription = data.current.condition,
                modifier = GlanceModifier.size(scaledIconSize)
            )

            Spacer(modifier = GlanceModifier.width(scaledSpacing))

            // Location Name (left-aligned, after icon)
            Text(
                text = data.location.name,
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = scaledMainFont,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )

            Spacer(modifier = GlanceModifier.width(scaledSpacing))

            // Current temperature
            Text(
                text = "${currentTemp}°",
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = scaledTempFont,
                    fontWeight = FontWeight.Normal
                ),
                maxLines = 1
            )

            // This weighted spacer takes all the width left over, which keeps the high/low text
            // pinned to the right however long the location name is.
            Spacer(modifier = GlanceModifier.defaultWeight())

            // High/Low (right side)
            val hiLoText = widgetHiLoSummaryText(
                highDisplay = displayHigh,
                lowDisplay = displayLow,
                isEveningMode = data.displayTemps.isEveningMode,
            )
            // Slightly transparent white separates this secondary summary from the bold location
            // and the current temperature.
            Text(
                text = hiLoText,
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                    fontSize = scaledHiLoFont,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }
    }
}
