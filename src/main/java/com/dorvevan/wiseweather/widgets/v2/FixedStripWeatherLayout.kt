/*
 * Renders a weather widget as one horizontal pill with Glance: a rounded bar behind a row holding
 * a location pin, the city, a weather cluster and a refresh pin. The data and loading variants
 * both get width-dependent sizes from rememberResolvedStripDimens and wrap their children in
 * StripPillShell, which draws the bar and makes it open the app. The bar and weather icons are
 * drawn onto ARGB bitmaps with a Canvas and shown through BitmapImageProvider. Each bitmap is
 * cached with remember, keyed on pixel size and colour or drawable. The widget width from
 * LocalSize chooses the sizes and whether the condition text appears.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.dorvevan.wiseweather.R
import com.dorvevan.wiseweather.WidgetUnitPrefsLoader
import com.dorvevan.wiseweather.displayCurrentTemp
import kotlin.math.roundToInt

/**
 * The corner radius is half the bar height (24 = 48 / 2), so both ends of the bar are full
 * semicircles.
 */
private const val STRIP_BAR_HEIGHT_DP = 48f
private const val STRIP_CORNER_RADIUS_DP = 24f

/**
 * Maps the widget width to a set of sizes, cached per width so that recomposing at the same size
 * reuses them. At 340 dp or more the wide values apply: a 360 dp widget gets 16 dp padding, 28 sp
 * temperature and a 36 dp icon, while a 300 dp widget gets 14 dp, 26 sp and 34 dp.
 */
@Composable
private fun rememberResolvedStripDimens(widthDp: Float): ResolvedStripDimens =
    remember(widthDp) {
        val w = widthDp.coerceAtLeast(1f)
        val wide = w >= 340f
        ResolvedStripDimens(
            barHeight = STRIP_BAR_HEIGHT_DP.dp,
            cornerRadius = STRIP_CORNER_RADIUS_DP.dp,
            padHorizontal = if (wide) 16.dp else 14.dp,
            pin = 15.dp,
            afterPin = 5.dp,
            headerSp = if (wide) 15.sp else 14.sp,
            tempSp = if (wide) 28.sp else 26.sp,
            unitSp = 12.sp,
            conditionSp = 13.sp,
            loadingBodySp = 13.sp,
            weatherIcon = if (wide) 36.dp else 34.dp,
            iconToTemp = 6.dp,
            tempToUnit = 2.dp,
            tempToCondition = if (wide) 14.dp else 10.dp,
            unitSuperscriptPad = 3.dp,
            beforeRefresh = 10.dp,
        )
    }

/** Solid rounded rectangle bitmap; the corner radius is capped at half the height. */
private fun createRoundedBarBitmap(
    widthPx: Int,
    heightPx: Int,
    colorArgb: Int,
    cornerRadiusPx: Float,
): Bitmap {
    // Bitmap.createBitmap throws for a width or height of zero or less, so both are clamped to at
    // least one pixel.
    val w = widthPx.coerceAtLeast(1)
    val h = heightPx.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
    // The cap keeps the rounded ends from being larger than the bar. For example, a 20 px tall bar
    // given a 66 px radius is drawn with r = 10.
    val r = cornerRadiusPx.coerceAtMost(h / 2f)
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorArgb
        }
    canvas.drawRoundRect(rect, r, r, paint)
    return bmp
}

/**
 * Draws a drawable resource scaled into a square bitmap whose side is px clamped to 8..512. If
 * getDrawable returns null, a blank transparent bitmap of that size is returned instead of
 * failing. mutate() gives this call its own drawable state, not one shared with other drawables
 * from the same resource.
 */
private fun drawableToSquareBitmap(
    context: Context,
    drawableRes: Int,
    px: Int,
): Bitmap {
    val size = px.coerceIn(8, 512)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return bmp
    val canvas = Canvas(bmp)
    drawable.setBounds(0, 0, size, size)
    drawable.draw(canvas)
    return bmp
}

/** Rounded bar in [color], rasterized to a bitmap that fills its parent. */
@Composable
private fun StripRoundedBarBackground(
    color: Color,
    widthDp: Float,
    heightDp: Float,
    cornerRadiusDp: Float,
) {
    // Converts dp to pixels using the display density, with at least 8 px per side. For example,
    // at density 2.75 a 300 dp by 48 dp bar becomes 825 by 132 px, and the 24 dp radius becomes 66
    // px, exactly half the height.
    val density = LocalContext.current.resources.displayMetrics.density
    val widthPx = (widthDp * density).roundToInt().coerceAtLeast(8)
    val heightPx = (heightDp * density).roundToInt().coerceAtLeast(8)
    val cornerPx = cornerRadiusDp * density
    val argb = color.toArgb()
    val bitmap =
        remember(argb, widthPx, heightPx) {
            createRoundedBarBitmap(widthPx, heightPx, argb, cornerPx)
        }
    Image(
        provider = BitmapImageProvider(bitmap),
        contentDescription = null,
        modifier = GlanceModifier.fillMaxSize(),
    )
}

/**
 * Rasterizes a drawable at the device pixel size, clamped to 24..512 px, and displays it at dp
 * size. For example, 34 dp at density 3 gives a 102 px bitmap. Because of the 24 px floor, the 8
 * px lower bound in drawableToSquareBitmap is never reached from here.
 */
@Composable
private fun FixedStripRasterIcon(
    @DrawableRes drawableRes: Int,
    dp: Float,
    contentDescription: String?,
) {
    val context = LocalContext.current
    val px =
        (dp * context.resources.displayMetrics.density).roundToInt().coerceIn(24, 512)
    val bitmap =
        remember(drawableRes, px) {
            drawableToSquareBitmap(context, drawableRes, px)
        }
    Image(
        provider = BitmapImageProvider(bitmap),
        contentDescription = contentDescription,
        modifier = GlanceModifier.size(dp.dp),
    )
}

/** Raster icon of the thin adaptive strip, drawn the same way as [FixedStripRasterIcon]. */
@Composable
internal fun ThinStripRasterIcon(
    @DrawableRes drawableRes: Int,
    size: Dp,
    contentDescription: String?,
) {
    // Passes the raw dp number of the Dp, so the result is identical to calling
    // FixedStripRasterIcon directly.
    FixedStripRasterIcon(drawableRes, size.value, contentDescription)
}

/** City name for the strip header without the region (e.g. "North Hampton, NH" → "North Hampton"). */
private fun stripWidgetLocationLabel(raw: String): String {
    // Input with no comma returns the whole trimmed string. If nothing precedes the comma, e.g. ",
    // NH", substringBefore yields "" and the trimmed original ", NH" is returned. A blank input
    // returns "".
    val t = raw.trim()
    val beforeComma = t.substringBefore(',').trim()
    return beforeComma.ifEmpty { t }
}

/**
 * Unlike the weather icon, the pin is loaded straight from its resource through ImageProvider and
 * is not rasterized here.
 */
@Composable
private fun StripLocationPin(sizeDp: Float) {
    Image(
        provider = ImageProvider(R.drawable.widget_fixed_strip_ic_location),
        contentDescription = "Location",
        modifier = GlanceModifier.size(sizeDp.dp),
    )
}

/**
 * The refresh icon is the only element given refreshAction. It sits inside the bar, which itself
 * carries the open-app click.
 */
@Composable
private fun StripRefreshPin(
    sizeDp: Float,
    action: Action,
) {
    Image(
        provider = ImageProvider(R.drawable.widget_fixed_strip_ic_refresh),
        contentDescription = "Refresh",
        modifier =
            GlanceModifier
                .size(sizeDp.dp)
                .clickable(action),
    )
}

/**
 * The outer full-size transparent box centres a full-width bar of barHeight vertically in the
 * widget. Inside the bar, the background image is the first child, so the content Row is stacked
 * on top of it. The Row's horizontal padding keeps the content clear of the rounded ends.
 */
@Composable
private fun StripPillShell(
    widthDp: Float,
    dimens: ResolvedStripDimens,
    barColor: Color?,
    openAppAction: Action,
    content: @Composable RowScope.() -> Unit,
) {
    Box(
        modifier =
            GlanceModifier
                .fillMaxSize()
                .background(ColorProvider(Color.Transparent)),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier =
                GlanceModifier
                    .fillMaxWidth()
                    .height(dimens.barHeight)
                    .clickable(openAppAction),
            contentAlignment = Alignment.CenterStart,
        ) {
            // With a null colour no bitmap is drawn and the bar stays transparent, but it remains
            // clickable.
            if (barColor != null) {
                StripRoundedBarBackground(
                    color = barColor,
                    widthDp = widthDp,
                    heightDp = dimens.barHeight.value,
                    cornerRadiusDp = dimens.cornerRadius.value,
                )
            }
            Row(
                modifier =
                    GlanceModifier
                        .fillMaxWidth()
                        .padding(horizontal = dimens.padHorizontal),
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
            }
        }
    }
}

/** Weather block: drawn icon, temperature, unit and optional condition. */
@Composable
internal fun StripWeatherCluster(
    dimens: ResolvedStripDimens,
    drawableRes: Int,
    iconDescription: String,
    temp: Int,
    unitLabel: String,
    condition: String?,
    showCondition: Boolean,
) {
    // Emits its children directly into the caller's row scope: five of them, or seven when the
    // condition is shown (icon, spacer, temperature, spacer, unit, spacer, condition).
    FixedStripRasterIcon(
        drawableRes = drawableRes,
        dp = dimens.weatherIcon.value,
        contentDescription = iconDescription,
    )
    Spacer(modifier = GlanceModifier.width(dimens.iconToTemp))
    Text(
        text = temp.toString(),
        style =
            TextStyle(
                color = ColorProvider(Color.White),
                fontSize = dimens.tempSp,
                fontWeight = FontWeight.Bold,
            ),
        maxLines = 1,
    )
    Spacer(modifier = GlanceModifier.width(dimens.tempToUnit))
    // Under vertical centring, the bottom padding lifts the smaller unit text above the centre
    // line of the large digits, giving a superscript look.
    Text(
        text = unitLabel,
        modifier = GlanceModifier.padding(bottom = dimens.unitSuperscriptPad),
        style =
            TextStyle(
                color = ColorProvider(Color.White.copy(alpha = 0.95f)),
                fontSize = dimens.unitSp,
                fontWeight = FontWeight.Medium,
            ),
        maxLines = 1,
    )
    // Callers already turn a blank condition into "—", so this only hides the condition on narrow
    // widgets or when it is null.
    if (showCondition && condition != null) {
        Spacer(modifier = GlanceModifier.width(dimens.tempToCondition))
        Text(
            text = condition,
            style =
                TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.88f)),
                    fontSize = dimens.conditionSp,
                    fontWeight = FontWeight.Normal,
                ),
            maxLines = 1,
        )
    }
}

@Composable
fun FixedStripWeatherWidgetContent(
    context: Context,
    snapshot: AdaptiveWeatherSnapshot,
    openAppAction: Action,
    refreshAction: Action,
) {
    // Width in dp from LocalSize drives both the size set and whether the condition is shown.
    val widthDp = LocalSize.current.width.value
    val dimens = rememberResolvedStripDimens(widthDp)
    val weatherData = snapshot.weatherData
    val preferences = WidgetUnitPrefsLoader.load(context)
    // The day/night result feeds both the bar colour and the icon variant chosen below.
    val isDaytime = resolveWidgetIsDaytime(snapshot.weatherData)
    val barColor =
        resolveWidgetBackgroundColor(
            snapshot.backgroundStyle,
            isDaytime,
            weatherData.current.icon,
            weatherData.current.condition,
        )

    val temp = displayCurrentTemp(weatherData, preferences)
    val unitLabel = "°${preferences.temperatureUnitLetter()}"
    // A blank condition becomes a dash so that the condition slot never renders empty.
    val condition = weatherData.current.condition.ifBlank { "—" }
    val city = stripWidgetLocationLabel(weatherData.location.name)
    // Below 260 dp the condition is dropped; a 250 dp widget shows only the icon, temperature and
    // unit.
    val showCondition = widthDp >= 260f
    val iconSpec = WeatherWidgetIconRegistry.resolve(weatherData.current.icon, isDaytime)

    StripPillShell(widthDp, dimens, barColor, openAppAction) {
        StripLocationPin(dimens.pin.value)
        Spacer(modifier = GlanceModifier.width(dimens.afterPin))
        // The weighted city text takes all remaining width and truncates to one line, pushing the
        // cluster and refresh pin to the right end.
        Text(
            text = city,
            modifier = GlanceModifier.defaultWeight(),
            style =
                TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = dimens.headerSp,
                    fontWeight = FontWeight.Bold,
                ),
            maxLines = 1,
        )
        // The cluster is a row of its own: a Glance Row holds at most 10 children.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The outer row holds six children. Flattening the cluster into it would give 5 + 7 =
            // 12, so it is nested here as a single child.
            StripWeatherCluster(
                dimens = dimens,
                drawableRes = iconSpec.drawableResId,
                iconDescription = iconSpec.contentDescription,
                temp = temp,
                unitLabel = unitLabel,
                condition = condition,
                showCondition = showCondition,
            )
        }
        Spacer(modifier = GlanceModifier.width(dimens.beforeRefresh))
        StripRefreshPin(dimens.pin.value, refreshAction)
    }
}

@Composable
fun FixedStripWeatherLoadingContent(
    context: Context,
    location: String?,
    openAppAction: Action,
    refreshAction: Action,
    backgroundStyle: String = "colored",
) {
    val widthDp = LocalSize.current.width.value
    val dimens = rememberResolvedStripDimens(widthDp)
    // A null location shows an ellipsis in the header instead of a city.
    val city = location?.let { stripWidgetLocationLabel(it) } ?: "…"

    // The loading bar colour depends only on the style string, which defaults to "colored", since
    // no weather data exists yet.
    StripPillShell(widthDp, dimens, resolveWidgetLoadingBackgroundColor(backgroundStyle), openAppAction) {
        StripLocationPin(dimens.pin.value)
        Spacer(modifier = GlanceModifier.width(dimens.afterPin))
        Text(
            text = city,
            modifier = GlanceModifier.defaultWeight(),
            style =
                TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = dimens.headerSp,
                    fontWeight = FontWeight.Bold,
                ),
            maxLines = 1,
        )
        // The loading row has six direct children, so unlike the data variant it needs no nested
        // row.
        Text(
            text = "Loading…",
            style =
                TextStyle(
                    color = ColorProvider(Color.White.copy(alpha = 0.92f)),
                    fontSize = dimens.loadingBodySp,
                    fontWeight = FontWeight.Medium,
                ),
            maxLines = 1,
        )
        Spacer(modifier = GlanceModifier.width(dimens.beforeRefresh))
        StripRefreshPin(dimens.pin.value, refreshAction)
    }
}
