/*
 * Builds the radar widget's Glance UI and the tap action that opens the app's radar screen.
 * createOpenRadarAction turns a snapshot into a deep link and stores it under
 * PARAM_RADAR_DEEP_LINK, where RadarWidgetOpenAction reads it back. When the snapshot's center
 * passes the coordinate check, the link carries target coordinates. RadarWidgetContent draws the
 * radar image with a time bar and an optional offline badge only when both the bitmap and the
 * snapshot exist. Otherwise it shows a loading placeholder, and the tap action is attached to the
 * outer box in both cases.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.WidgetLocationTrust
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tappable action with deep-link URL baked in. */
internal fun createOpenRadarAction(snapshot: RadarWidgetSnapshot?): Action {
    return actionRunCallback<RadarWidgetOpenAction>(
        parameters = actionParametersOf(PARAM_RADAR_DEEP_LINK to radarDeepLinkForSnapshot(snapshot))
    )
}

/**
 * Example: a center of 40.7128, -74.006 yields targetLat=40.712800 and targetLng=-74.006000,
 * followed by zoom 7.5, source radarWidget and a timestamp.
 */
private fun radarDeepLinkForSnapshot(snapshot: RadarWidgetSnapshot?): String {
    val lat = snapshot?.centerLatitude
    val lon = snapshot?.centerLongitude
    if (lat != null && lon != null && WidgetLocationTrust.isUsableCoordinate(lat, lon)) {
        // Locale.US forces a dot as the decimal separator, so a device locale that uses a comma
        // cannot produce an unparseable coordinate. targetTs stamps the build time, so links built
        // at different moments differ.
        val uri = Uri.parse(RADAR_WIDGET_DEEP_LINK).buildUpon()
            .appendQueryParameter("targetLat", String.format(Locale.US, "%.6f", lat))
            .appendQueryParameter("targetLng", String.format(Locale.US, "%.6f", lon))
            .appendQueryParameter("targetZoom", "7.5")
            .appendQueryParameter("targetSource", "radarWidget")
            .appendQueryParameter("targetTs", System.currentTimeMillis().toString())
            .build()
        return uri.toString()
    }
    // A null snapshot, a missing coordinate or a failed coordinate check all yield the bare link
    // with no query parameters.
    return RADAR_WIDGET_DEEP_LINK
}

@Composable
internal fun RadarWidgetContent(
    snapshot: RadarWidgetSnapshot?,
    bitmap: Bitmap?,
    action: Action,
) {
    val size = LocalSize.current
    // The insets shrink on small widgets. For example, a widget 130dp wide gets 10dp horizontal
    // padding, and one 100dp tall gets 6dp vertical padding.
    val overlayPadH = if (size.width < 140.dp) 10.dp else 14.dp
    val overlayPadV = if (size.height < 120.dp) 6.dp else 8.dp

    // The click action sits on the outermost box, so a tap anywhere opens the radar, including a
    // tap on the placeholder.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color.Black))
            .clickable(action),
        contentAlignment = Alignment.Center
    ) {
        if (bitmap != null && snapshot != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = "Radar",
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // This overlay box is stacked above the full-size image, and BottomStart pins the time
            // bar to the bottom edge.
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.BottomStart
            ) {
                Row(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .background(ColorProvider(Color.Black.copy(alpha = 0.55f)))
                        .padding(start = overlayPadH, top = overlayPadV, end = 10.dp, bottom = overlayPadV),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = formatRadarTime(snapshot.radarTimeEpochMs),
                        modifier = GlanceModifier.fillMaxWidth(),
                        style = TextStyle(
                            color = ColorProvider(Color.White.copy(alpha = 0.85f)),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        maxLines = 1
                    )
                }
            }
            // The offline badge uses the same insets as the time bar and is placed in the
            // top-right corner.
            if (snapshot.isOffline) {
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(horizontal = overlayPadH, vertical = overlayPadV),
                    contentAlignment = Alignment.TopEnd
                ) {
                    RadarWidgetFixedContent.offlineBadge()
                }
            }
        } else {
            RadarUnavailableContent()
        }
    }
}

@Composable
private fun RadarUnavailableContent() {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(Color(0xFFE9EAED)))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Column's scope is passed so the placeholder can use column-specific modifiers.
        RadarWidgetFixedContent.loadingPlaceholder(this)
    }
}

internal fun formatRadarTime(epochMs: Long?): String {
    // Without a radar time, the bar shows the label "Radar" instead of a clock time.
    if (epochMs == null) return "Radar"
    // The time is formatted in the default time zone on a 12-hour clock. In an English locale,
    // 14:05 local time prints as "2:05 PM".
    return SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epochMs))
}

private const val RADAR_WIDGET_DEEP_LINK = "everythingwx:///radar"

/**
 * The builder and RadarWidgetOpenAction must share this key name and String type, or the action
 * falls back to the bare link.
 */
internal val PARAM_RADAR_DEEP_LINK = ActionParameters.Key<String>("radar_deep_link")
