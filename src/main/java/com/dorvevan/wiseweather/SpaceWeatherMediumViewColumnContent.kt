/*
 * Lays out the medium space weather text column inside a caller-supplied ColumnScope: a fixed
 * title, a gap, a fixed KP label, then a Row with the formatted KP number and the severity label.
 * All sizes come from dimens. The label text and whether to stack it are both passed in, so the
 * caller decides them before invoking. Every Text is capped at one line, so long strings are cut
 * rather than wrapped.
 */
package com.dorvevan.wiseweather

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/**
 * Column: title, KP label, and a row with the KP number and the severity label to its right.
 * When [shouldStackLabel] is set and the label has at least two words, the first two words are stacked.
 */
internal class SpaceWeatherMediumViewColumnContent(
    private val dimens: SpaceMediumDimens,
    private val data: SpaceWeatherWidgetData,
    private val shouldStackLabel: Boolean,
    private val severityLabel: String
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // The title and KP label are fixed strings; only their font sizes vary with dimens.
            Text(
                text = "Space Weather",
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.95f)),
                    fontSize = dimens.titleSp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )

            Spacer(modifier = GlanceModifier.height(dimens.headerGap))

            Text(
                text = "KP INDEX",
                style = TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.7f)),
                    fontSize = dimens.kpLabelSp,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )

            // CenterVertically keeps the number centered against the label, whether the label
            // takes one line or two.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.Start
            ) {
                // The number comes from formatKpValue applied to data.kpIndex. The severity label
                // is not derived here, so it matches the number only if the caller computes both
                // from the same data.
                Text(
                    text = formatKpValue(data.kpIndex),
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = dimens.kpSp,
                        fontWeight = FontWeight.Bold
                    ),
                    maxLines = 1
                )

                // This fixed 5dp gap does not scale with dimens.
                Spacer(modifier = GlanceModifier.width(5.dp))

                if (shouldStackLabel) {
                    // Splitting on single spaces means "Strong Storm Now" gives three words.
                    // Doubled spaces yield empty words, and a label with no space yields one
                    // element.
                    val words = severityLabel.split(" ")
                    Column(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // With three or more words, only the first two are shown, one above the
                        // other, and the rest are dropped. An empty or single-word label falls to
                        // the else branch.
                        if (words.size >= 2) {
                            Text(
                                text = words[0],
                                style = TextStyle(
                                    color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                                    fontSize = dimens.severitySp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                            Text(
                                text = words[1],
                                style = TextStyle(
                                    color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                                    fontSize = dimens.severitySp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                        } else {
                            // For fewer than two words, the whole label is shown in the stacking
                            // column, styled the same as the stacked words.
                            Text(
                                text = severityLabel,
                                style = TextStyle(
                                    color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                                    fontSize = dimens.severitySp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1
                            )
                        }
                    }
                } else {
                    // When unstacked, the full label sits on one line beside the number, with the
                    // same style as the stacked case.
                    Text(
                        text = severityLabel,
                        style = TextStyle(
                            color = ColorProvider(Color.White.copy(alpha = 0.9f)),
                            fontSize = dimens.severitySp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                }
            }
        }
    }
}
