/*
 * Measures text with Android Paint to choose font sizes that fit widget space. Sizes in sp are
 * scaled by density before measuring, and the results are divided back into dp. Both fitting
 * methods step the size down from startSp until the measured width fits, with minSp as the floor.
 * The combined variant sums bold and normal segments as one line.
 */
package com.dorvevan.wiseweather.widgets.v2

import android.graphics.Paint
import android.graphics.Typeface

/**
 * Glance / RemoteViews text does not auto-shrink. Measure with Paint using inflated dp→px.
 */
internal object WidgetTextFit {

    /**
     * A new Paint is created on each call, so callers share no state.
     */
    private fun paint(bold: Boolean = false): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

    fun textWidthDp(text: String, sp: Float, density: Float, bold: Boolean = false): Float {
        if (text.isEmpty()) return 0f
        val p = paint(bold).apply { textSize = sp * density }
        return p.measureText(text) / density
    }

    fun lineHeightDp(sp: Float, density: Float, bold: Boolean = false): Float {
        val p = paint(bold).apply { textSize = sp * density }
        // Ascent is negative, so this gives the full line height; for example, ascent −22 px and
        // descent 6 px at density 2 give 28 px, or 14 dp.
        val fm = p.descent() - p.ascent()
        return fm / density
    }

    /** Largest sp, stepping down from startSp by stepSp, whose measured width fits maxWidthDp; minSp if none fits. */
    fun largestSpFittingWidth(
        text: String,
        maxWidthDp: Float,
        density: Float,
        startSp: Float,
        minSp: Float,
        bold: Boolean = false,
        stepSp: Float = 0.5f
    ): Float {
        // Empty text returns startSp without measuring.
        if (text.isEmpty()) return startSp
        // A width below 1 dp counts as 1 dp, which keeps maxPx positive.
        val maxPx = maxWidthDp.coerceAtLeast(1f) * density
        var sp = startSp
        val p = paint(bold)
        // With startSp 14, minSp 10 and step 0.5, the sizes tried are 14, 13.5 and so on down to
        // 10.5. minSp itself is returned without being measured, and it is also returned at once
        // when startSp ≤ minSp.
        while (sp > minSp) {
            p.textSize = sp * density
            if (p.measureText(text) <= maxPx) return sp
            sp -= stepSp
        }
        return minSp
    }

    fun largestSpFittingCombinedWidth(
        segments: List<Pair<String, Boolean>>,
        maxWidthDp: Float,
        density: Float,
        startSp: Float,
        minSp: Float,
        stepSp: Float = 0.5f
    ): Float {
        if (segments.isEmpty()) return startSp
        val maxPx = maxWidthDp.coerceAtLeast(1f) * density
        var sp = startSp
        while (sp > minSp) {
            var total = 0.0
            // Each segment is measured with a Paint for its own weight, and the widths are added
            // as if drawn side by side with no gap.
            for ((s, bold) in segments) {
                val p = paint(bold).apply { textSize = sp * density }
                total += p.measureText(s)
            }
            if (total <= maxPx) return sp
            sp -= stepSp
        }
        return minSp
    }
}
