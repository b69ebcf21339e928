/*
 * Builds the text-and-icon stack of the small weather widget inside a Glance Column. The stack
 * shows the location name, then an icon-and-temperature row built by SmallWidgetViewRowContent,
 * then the condition text and a high/low row from WidgetHiLoRow. The class implements the
 * composable function type (ColumnScope) -> Unit, so a caller can pass an instance wherever Column
 * content is expected. Every size, font and display value is computed by the caller and held in
 * constructor fields, and nothing is derived here. The receiver scope is never read, and the
 * children stack top to bottom in the order they are emitted.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Inner composable function for the Column in SmallWidgetView
 */
internal class SmallWidgetViewColumnContent(
    private val data: WidgetWeatherData,
    private val locationFont: androidx.compose.ui.unit.TextUnit,
    private val textPaddingStart: androidx.compose.ui.unit.Dp,
    private val tinySpacer: androidx.compose.ui.unit.Dp,
    private val compact: Boolean,
    private val conditionFont: androidx.compose.ui.unit.TextUnit,
    private val highDisplay: Int,
    private val lowDisplay: Int,
    private val hiLoFont: androidx.compose.ui.unit.TextUnit,
    private val rowSpacer: androidx.compose.ui.unit.Dp,
    private val isDaytime: Boolean,
    private val iconSize: androidx.compose.ui.unit.Dp,
    private val iconTempGap: androidx.compose.ui.unit.Dp,
    private val currentTemp: Int,
    private val temperatureFont: androidx.compose.ui.unit.TextUnit
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(receiver: ColumnScope) {
          // The location, condition and high/low lines all use the same textPaddingStart, so the
          // three lines share one left edge. The icon row has no start padding, so the icon sits
          // further left than the text.
          Text(
              text = data.location.name,
              style = TextStyle(
                  color = ColorProvider(Color.White),
                  fontSize = locationFont,
                  fontWeight = FontWeight.Bold
              ),
              modifier = GlanceModifier.padding(start = textPaddingStart)
          )

          // The same tinySpacer height also separates the condition text from the high/low row, so
          // the gaps above and below the middle block stay in proportion.
          Spacer(modifier = GlanceModifier.height(tinySpacer))

          // Icon + Temperature
          Row(
              horizontalAlignment = Alignment.Start,
              verticalAlignment = Alignment.CenterVertically,
              content = {
                  // The instance is invoked with the Row's scope. Every constructor argument is
                  // forwarded unchanged from this class.
                  SmallWidgetViewRowContent(
                      data = data,
                      isDaytime = isDaytime,
                      iconSize = iconSize,
                      iconTempGap = iconTempGap,
                      currentTemp = currentTemp,
                      temperatureFont = temperatureFont
                  )(this)
              }
          )

          // In compact mode the gap between the icon row and the condition text drops to zero,
          // which saves height. Otherwise the gap is 1 dp.
          Spacer(modifier = GlanceModifier.height(if (compact) 0.dp else 1.dp))

          // Condition text
          Text(
              text = data.current.condition,
              style = TextStyle(
                  color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                  fontSize = conditionFont
              ),
              modifier = GlanceModifier.padding(start = textPaddingStart)
          )

          // WidgetHiLoRow receives highDisplay and lowDisplay already chosen by the caller. Only
          // the evening-mode flag is read from the data here.
          Spacer(modifier = GlanceModifier.height(tinySpacer))

          // Hi/Lo row below the condition text
          WidgetHiLoRow(
              highDisplay = highDisplay,
              lowDisplay = lowDisplay,
              isEveningMode = data.displayTemps.isEveningMode,
              hiLoFont = hiLoFont,
              rowSpacer = rowSpacer,
              modifier = GlanceModifier.padding(start = textPaddingStart)
          )
    }
}
