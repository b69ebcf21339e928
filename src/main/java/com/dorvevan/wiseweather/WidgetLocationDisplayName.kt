package com.dorvevan.wiseweather

/**
 * Display name persisted for a widget: the trimmed part before the first comma,
 * or the full trimmed string when that part is empty.
 */
fun widgetLocationDisplayNameForSave(raw: String): String {
    val trimmed = raw.trim()
    val cityPart = trimmed.substringBefore(',').trim()
    // For example, "Toronto, ON" saves "Toronto", while ", ON" saves ", ON".
    return cityPart.ifEmpty { trimmed }
}
