/*
 * Keeps one radar image snapshot and one location config per widget id, stored as Gson JSON
 * through WidgetDataModule under keys built from the id. refreshSnapshot loads both, resolves a
 * center location through a chain of fallbacks, and renders at the widget's clamped size. It then
 * writes a timestamped PNG under filesDir/radar_widgets, saves the snapshot JSON and prunes older
 * images. A new render happens only when the stored snapshot is forced out, older than nine
 * minutes, or off-center. A failed render, or one without a radar layer, keeps the last snapshot
 * whose image file still exists. Config is re-read after rendering, so a result computed for an
 * outdated config is dropped.
 */
package com.dorvevan.wiseweather.widgets.radar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import com.dorvevan.wiseweather.WidgetCurrentLocationFetcher
import com.dorvevan.wiseweather.WidgetDataModule
import com.dorvevan.wiseweather.WidgetLocationTrust
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

object RadarWidgetRepository {
  private const val TAG = "RadarWidgetRepository"
  private const val SNAPSHOT_PREFIX = "radar_widget_"
  private const val SNAPSHOT_SUFFIX = "_snapshot"
  private const val CONFIG_SUFFIX = "_config"
  private const val FALLBACK_NAME = "Cleveland"
  private const val FALLBACK_LAT = 41.4993
  private const val FALLBACK_LON = -81.6944
  /**
   * Upper clamp, in dp, on the widget size before it is scaled by display density, which bounds
   * the bitmap size.
   */
  private const val MAX_RENDER_DP = 420
  /**
   * Applied separately to latitude and longitude differences in degrees: a snapshot 0.03° north of
   * the resolved point is re-rendered even if it is fresh.
   */
  private const val RECENTER_THRESHOLD_DEG = 0.02
  const val DEFAULT_SPAN_METERS = 260000.0

  private val gson = Gson()

  /**
   * Data class equality is what refreshSnapshot and keepLastGoodSnapshot use to detect a config
   * change during rendering, so a change to any field counts.
   */
  data class Config(
    val locationName: String,
    val latitude: Double,
    val longitude: Double,
    val isCurrent: Boolean,
    val spanMeters: Double = DEFAULT_SPAN_METERS,
  )

  suspend fun refreshSnapshot(
    context: Context,
    widgetId: Int,
    force: Boolean = false,
  ): RadarWidgetSnapshot? {
    val existing = loadSnapshot(context, widgetId)
    val config = loadConfig(context, widgetId)
    val resolved = resolveLocation(context, config)

    if (!force && existing != null) {
      val ageMs = System.currentTimeMillis() - existing.updatedAtEpochMs
      val sameCenter =
        abs(existing.centerLatitude - resolved.latitude) < RECENTER_THRESHOLD_DEG &&
          abs(existing.centerLongitude - resolved.longitude) < RECENTER_THRESHOLD_DEG
      // 9 * 60,000 = 540,000 ms. Both freshness and same center are required to reuse the
      // snapshot; a negative age, from a clock set back, also counts as fresh.
      if (ageMs < 9 * 60_000L && sameCenter) {
        return existing
      }
    }

    val spanMeters = config?.spanMeters ?: DEFAULT_SPAN_METERS
    val (widthPx, heightPx) = resolveRenderSize(context, widgetId)
    val rendered =
      RadarWidgetRenderer.render(
        context = context,
        centerLat = resolved.latitude,
        centerLon = resolved.longitude,
        widthPx = widthPx,
        heightPx = heightPx,
        spanMeters = spanMeters,
      )

    // A render lacking the radar layer is never saved, so the stored image is not replaced by one
    // without radar data.
    if (rendered != null && !rendered.radarLayerPresent) {
      Log.w(
        TAG,
        "Radar render for $widgetId had no radar layer; keeping last good snapshot",
      )
      return keepLastGoodSnapshot(context, widgetId, existing, config)
    }

    if (rendered != null) {
      // The render call may suspend; if saveConfig ran meanwhile, the config no longer matches and
      // whatever snapshot is stored now is returned without writing this image.
      val currentConfig = loadConfig(context, widgetId)
      if (currentConfig != config) {
        Log.d(TAG, "Discarding stale radar render for $widgetId; config changed while rendering")
        return loadSnapshot(context, widgetId)
      }

      val updatedAt = System.currentTimeMillis()
      // The timestamp in the file name gives each render a new path, so the previously saved
      // snapshot keeps pointing at an existing file until the new one is saved.
      val newFile = imageFile(context, widgetId, updatedAt)
      newFile.parentFile?.mkdirs()
      FileOutputStream(newFile).use { out ->
        rendered.image.compress(Bitmap.CompressFormat.PNG, 100, out)
      }
      val snapshot =
        RadarWidgetSnapshot(
          imagePath = newFile.absolutePath,
          locationName = resolved.name,
          radarTimeEpochMs = rendered.radarTimeEpochMs,
          isOffline = false,
          spanMeters = spanMeters,
          updatedAtEpochMs = updatedAt,
          centerLatitude = resolved.latitude,
          centerLongitude = resolved.longitude,
        )
      saveSnapshot(context, widgetId, snapshot)
      // Runs only after the new snapshot is saved, so images older than it are deleted only once
      // nothing stored refers to them.
      cleanupOldImages(context, widgetId, newFile.absolutePath)
      return snapshot
    }

    return keepLastGoodSnapshot(context, widgetId, existing, config)
  }

  fun loadSnapshot(
    context: Context,
    widgetId: Int,
  ): RadarWidgetSnapshot? = try {
    // A missing key yields null; malformed JSON throws and is caught below, also yielding null.
    WidgetDataModule.getWidgetData(context, snapshotKey(widgetId))?.let {
      gson.fromJson(it, RadarWidgetSnapshot::class.java)
    }
  } catch (e: Exception) {
    Log.w(TAG, "Failed to load radar snapshot for $widgetId: ${e.message}")
    null
  }

  fun loadConfig(
    context: Context,
    widgetId: Int,
  ): Config? = try {
    WidgetDataModule.getWidgetData(context, configKey(widgetId))?.let {
      gson.fromJson(it, Config::class.java)
    }
  } catch (e: Exception) {
    Log.w(TAG, "Failed to load radar config for $widgetId: ${e.message}")
    null
  }

  fun saveConfig(
    context: Context,
    widgetId: Int,
    config: Config,
  ) {
    WidgetDataModule.setWidgetData(context, configKey(widgetId), gson.toJson(config), triggerUpdate = false)
  }

  fun loadBitmap(snapshot: RadarWidgetSnapshot?): Bitmap? = snapshot?.let {
    try {
      BitmapFactory.decodeFile(it.imagePath)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Removes both stored keys and, with keepPath null, every image file for this widget.
   */
  fun deleteSnapshot(
    context: Context,
    widgetId: Int,
  ) {
    WidgetDataModule.deleteWidgetData(context, snapshotKey(widgetId))
    WidgetDataModule.deleteWidgetData(context, configKey(widgetId))
    cleanupOldImages(context, widgetId, keepPath = null)
  }

  private fun saveSnapshot(
    context: Context,
    widgetId: Int,
    snapshot: RadarWidgetSnapshot,
  ) {
    WidgetDataModule.setWidgetData(
      context,
      snapshotKey(widgetId),
      gson.toJson(snapshot),
    )
  }

  /**
   * Returns null when there is no snapshot or its image file is gone. If the config changed during
   * rendering, it returns the snapshot stored now rather than the one loaded earlier.
   */
  private fun keepLastGoodSnapshot(
    context: Context,
    widgetId: Int,
    existing: RadarWidgetSnapshot?,
    expectedConfig: Config?,
  ): RadarWidgetSnapshot? {
    val current = existing ?: return null
    if (!File(current.imagePath).exists()) {
      return null
    }

    val currentConfig = loadConfig(context, widgetId)
    if (currentConfig != expectedConfig) {
      Log.d(TAG, "Radar config changed while rendering $widgetId; serving current snapshot")
      return loadSnapshot(context, widgetId)
    }

    return current
  }

  /**
   * Order: a saved non-current config with usable coordinates; the default location when the app
   * setting is "false"; a fresh fetch; the last current location; the last default; then the fixed
   * fallback.
   */
  private suspend fun resolveLocation(
    context: Context,
    config: Config?,
  ): ResolvedLocation {
    if (config != null && !config.isCurrent &&
      WidgetLocationTrust.isUsableCoordinate(config.latitude, config.longitude)
    ) {
      return ResolvedLocation(config.latitude, config.longitude, stripLocationSuffix(config.locationName))
    }

    val useCurrent =
      WidgetDataModule
        .getWidgetData(context, "appUseCurrentLocation")
        ?.trim()
        ?.lowercase()
    // Only the exact text "false", after trimming and lowercasing, skips ahead; null or any other
    // value goes straight to the fresh fetch.
    if (useCurrent == "false") {
      loadLocationJson(context, "lastKnownDefaultLocation", currentLocation = false)?.let { return it }
    }

    WidgetCurrentLocationFetcher.fetchFreshLocation(context)?.let { fresh ->
      return ResolvedLocation(fresh.latitude, fresh.longitude, stripLocationSuffix(fresh.name))
    }

    loadLocationJson(context, "lastKnownCurrentLocation", currentLocation = true)?.let {
      return it
    }

    loadLocationJson(context, "lastKnownDefaultLocation", currentLocation = false)?.let { return it }
    return ResolvedLocation(FALLBACK_LAT, FALLBACK_LON, FALLBACK_NAME)
  }

  private fun loadLocationJson(
    context: Context,
    key: String,
    currentLocation: Boolean,
  ): ResolvedLocation? {
    val obj =
      WidgetLocationTrust.loadTrustedLocationJson(
        context,
        key,
        maxAgeSeconds = if (currentLocation) 1800.0 else null,
        requireCoordinates = currentLocation,
      ) ?: return null
    return try {
      val latitude = obj.optDouble("latitude")
      val longitude = obj.optDouble("longitude")
      if (!WidgetLocationTrust.isUsableCoordinate(latitude, longitude)) return null
      ResolvedLocation(
        latitude = latitude,
        longitude = longitude,
        name = stripLocationSuffix(obj.optString("name", "Current Location")),
      )
    } catch (_: Exception) {
      null
    }
  }

  private fun resolveRenderSize(
    context: Context,
    widgetId: Int,
  ): Pair<Int, Int> {
    // Density is raised to at least 1, so pixel sizes are never smaller than the dp sizes.
    val density = context.resources.displayMetrics.density.coerceAtLeast(1f)
    val options =
      try {
        AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId)
      } catch (_: Exception) {
        // An empty bundle makes both getInt calls below return their 110 dp default.
        Bundle.EMPTY
      }

    // Missing sizes default to 110 dp, and sizes are clamped to 110..420 dp. For example, 600 dp
    // at density 2 becomes 420 dp and renders 840 px.
    val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
      .coerceIn(110, MAX_RENDER_DP)
    val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
      .coerceIn(110, MAX_RENDER_DP)

    return (minWidthDp * density).toInt().coerceAtLeast(1) to
      (minHeightDp * density).toInt().coerceAtLeast(1)
  }

  private fun snapshotKey(widgetId: Int): String = SNAPSHOT_PREFIX + widgetId + SNAPSHOT_SUFFIX

  private fun configKey(widgetId: Int): String = SNAPSHOT_PREFIX + widgetId + CONFIG_SUFFIX

  private fun imageFile(
    context: Context,
    widgetId: Int,
    updatedAtEpochMs: Long,
  ): File {
    val dir = File(context.filesDir, "radar_widgets")
    return File(dir, "$SNAPSHOT_PREFIX${widgetId}_$updatedAtEpochMs.png")
  }

  private fun cleanupOldImages(
    context: Context,
    widgetId: Int,
    keepPath: String?,
  ) {
    // Any file system error during cleanup is swallowed, so cleanup never fails a refresh or
    // delete.
    runCatching {
      val dir = File(context.filesDir, "radar_widgets")
      val prefix = "$SNAPSHOT_PREFIX${widgetId}_"
      // The trailing underscore in the prefix keeps widget 1 from matching files of widget 12. A
      // missing directory makes listFiles null and ends cleanup.
      val files = dir.listFiles()?.filter { it.name.startsWith(prefix) } ?: return
      when (keepPath) {
        null -> files.forEach { it.delete() }
        else -> {
          // If the kept path has no parsable stamp, every other file with a stamp is deleted.
          // Files stamped later than the kept one survive.
          val keepStamp = parseImageTimestamp(File(keepPath)) ?: Long.MAX_VALUE
          files.forEach { file ->
            if (file.absolutePath == keepPath) return@forEach
            val stamp = parseImageTimestamp(file)
            if (stamp == null || stamp < keepStamp) {
              file.delete()
            }
          }
        }
      }
    }
  }

  /**
   * For example, "radar_widget_7_123456.png" yields 123456; a name with no numeric tail yields
   * null.
   */
  private fun parseImageTimestamp(file: File): Long? = file.name
    .removeSuffix(".png")
    .substringAfterLast('_')
    .toLongOrNull()

  /**
   * "Springfield, IL" becomes "Springfield"; ", IL" stays ", IL" because its part before the comma
   * is blank; blank input becomes "Current Location".
   */
  private fun stripLocationSuffix(raw: String): String = raw.substringBefore(',').trim().ifBlank { raw.trim().ifBlank { "Current Location" } }

  private data class ResolvedLocation(
    val latitude: Double,
    val longitude: Double,
    val name: String,
  )
}
