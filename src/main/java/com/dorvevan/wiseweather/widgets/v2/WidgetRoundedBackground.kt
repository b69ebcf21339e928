/*
 * Draws a solid rounded rectangle into a bitmap and shows it as a full-size Glance image that
 * serves as a widget background. The composable converts dp sizes to pixels using the display
 * density. It then keeps the bitmap across recompositions and rebuilds it only when the color,
 * pixel size or radius changes.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.LocalContext
import androidx.glance.layout.fillMaxSize
import kotlin.math.roundToInt

internal fun createRoundedRectBitmap(
    widthPx: Int,
    heightPx: Int,
    colorArgb: Int,
    cornerRadiusPx: Float
): Bitmap {
    // Both sides are raised to at least 1 px because Bitmap.createBitmap rejects zero or negative
    // dimensions.
    val width = widthPx.coerceAtLeast(1)
    val height = heightPx.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    // The radius is capped at half the shorter side so the corners cannot overlap; for example,
    // 100×40 px with a 30 px request gives a 20 px radius.
    val radius = cornerRadiusPx.coerceAtMost(minOf(width, height) / 2f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = colorArgb
    }
    canvas.drawRoundRect(rect, radius, radius, paint)
    return bitmap
}

@Composable
internal fun WidgetRoundedRectBackground(
    color: Color,
    widthDp: Float,
    heightDp: Float,
    cornerRadiusDp: Float
) {
    val density = LocalContext.current.resources.displayMetrics.density
    // Each side is at least 8 px; at density 2.0, a width of 3 dp gives 6 px, which is raised to
    // 8.
    val widthPx = (widthDp * density).roundToInt().coerceAtLeast(8)
    val heightPx = (heightDp * density).roundToInt().coerceAtLeast(8)
    val cornerRadiusPx = cornerRadiusDp * density
    val colorArgb = color.toArgb()

    // The keys are pixel values, so a change in density also produces a new bitmap.
    val bitmap = remember(colorArgb, widthPx, heightPx, cornerRadiusPx) {
        createRoundedRectBitmap(widthPx, heightPx, colorArgb, cornerRadiusPx)
    }

    Image(
        provider = BitmapImageProvider(bitmap),
        contentDescription = null,
        modifier = GlanceModifier.fillMaxSize()
    )
}
