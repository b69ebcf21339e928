/*
 * Lets the user set up a home-screen widget that has just been placed or is being reconfigured,
 * and reports the result back for the widget id carried by the launching intent. The widget is
 * told apart by its provider class name, and each kind takes its own path. Radar widgets get a
 * zoom picker and a location search. Space-weather widgets get only a background picker, and their
 * data is fetched in the background. The fixed weather widgets get a background choice, an
 * hourly/daily choice for the medium hourly one, and a location search. Network and storage work
 * runs in coroutines on the IO dispatcher and switches to the main thread for view changes; the
 * result is set to cancelled first, so leaving early reports no configuration.
 */
package com.dorvevan.wiseweather

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.dorvevan.wiseweather.widgets.radar.RadarWidgetRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherRepository
import com.dorvevan.wiseweather.widgets.v2.AdaptiveWeatherWidgetConfig
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedMediumHourlyWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedSquareWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherRefreshWorker
import com.dorvevan.wiseweather.widgets.v2.FixedStripWeatherWidgetUpdater
import com.dorvevan.wiseweather.widgets.v2.WeatherGlanceStorageKind
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WidgetConfigurationActivity : AppCompatActivity() {
    
    /**
     * Id of the widget being configured. It stays INVALID_APPWIDGET_ID until onCreate reads the
     * intent, and every storage key, Glance lookup and refresh worker below is tied to it.
     */
    internal var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var searchInput: EditText
    internal lateinit var locationListView: ListView
    internal lateinit var loadingView: ProgressBar
    internal lateinit var errorView: TextView
    private lateinit var currentLocationButton: Button
    private lateinit var saveButton: Button
    /**
     * Backing list for LocationAdapter, which reads it on every getCount and getView call.
     * clearSearchResults empties it, and the adapter must be notified after any change.
     */
    internal val locations = mutableListOf<LocationOption>()
    /**
     * Handle to the most recent search coroutine, so that a new query can cancel the one still
     * running.
     */
    private var searchJob: Job? = null
    
    /**
     * One selectable location. Search hits get ids like "search_US_<id>", the device position gets
     * "current_location", and a radar config rebuilt in configureRadarWidget gets "current" or
     * "saved". Only search results set population; it is 0 otherwise.
     */
    data class LocationOption(
        val id: String,
        val name: String,
        val subtitle: String,
        val latitude: Double,
        val longitude: Double,
        val isCurrent: Boolean,
        val population: Long = 0
    )
    
    /**
     * Order of steps matters: the cancelled result is set before any early finish, the radar check
     * runs before the space-weather check, and the shared background radio group is relabelled
     * before its saved state is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get widget ID from intent
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        // Set the result to CANCELED until configuration completes
        setResult(Activity.RESULT_CANCELED)
        
        /**
         * A missing or invalid id leaves nothing to configure. Finishing here returns the
         * cancelled result set above, before any layout is inflated.
         */
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        
        setContentView(R.layout.widget_configuration)
        
        // Initialize views
        searchInput = findViewById(R.id.search_input)
        locationListView = findViewById(R.id.location_list)
        loadingView = findViewById(R.id.loading_view)
        errorView = findViewById(R.id.error_view)
        currentLocationButton = findViewById(R.id.use_current_location_button)
        saveButton = findViewById(R.id.save_button)
        
        /**
         * All three status views start hidden. The search, current-location and error paths toggle
         * them later.
         */
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        locationListView.visibility = View.GONE
        
        // Detect widget type
        val isSpaceWeatherWidget = detectSpaceWeatherWidget()
        /**
         * Unrecognised providers, space-weather ones included, come back as FIXED_SQUARE_WEATHER,
         * so the separate space-weather flag has to be tested before falling through to the
         * weather setup.
         */
        val widgetKind = detectWeatherWidgetKind()
        
        /**
         * Radar widgets reuse the same layout with their own controls and return before any of the
         * weather wiring below runs.
         */
        if (widgetKind == WeatherWidgetKind.RADAR_WIDGET) {
            configureRadarWidget()
            return
        }

        if (isSpaceWeatherWidget) {
            configureSpaceWeatherWidget()
            return
        }

        /**
         * The labels and the default check are set synchronously. loadExistingBackgroundStyle then
         * finishes later on the main thread and can override that default with the stored choice.
         */
        enforceWeatherBackgroundOptionUi()
        if (widgetKind == WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
            configureFixedMediumHourlyOptions()
        }
        loadExistingBackgroundStyle()
        /**
         * The save-only button appears only when this widget already has a stored config. An
         * existing widget can then change its background or forecast type without choosing a
         * location again, while a new widget must pick a location, and that choice saves
         * everything.
         */
        val widgetHasConfig = when (widgetKind) {
            WeatherWidgetKind.FIXED_SQUARE_WEATHER -> AdaptiveWeatherRepository.hasConfig(this, appWidgetId, WeatherGlanceStorageKind.FIXED_SQUARE)
            WeatherWidgetKind.FIXED_STRIP_WEATHER -> AdaptiveWeatherRepository.hasConfig(this, appWidgetId, WeatherGlanceStorageKind.FIXED_STRIP)
            WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER -> AdaptiveWeatherRepository.hasConfig(this, appWidgetId, WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY)
            WeatherWidgetKind.RADAR_WIDGET -> false
        }
        if (widgetHasConfig) {
            saveButton.visibility = View.VISIBLE
            saveButton.setOnClickListener {
                saveBackgroundStyleAndFinish()
            }
        }
        
        // Set up current location button
        currentLocationButton.setOnClickListener {
            requestCurrentLocation()
        }
        
        // Set up search
        setupSearch()
    }

    /**
     * Turns the shared radio group back into the weather background choice and makes the
     * transparent option visible. Colored is checked only when nothing is checked, so a selection
     * already in place is kept.
     */
    private fun enforceWeatherBackgroundOptionUi() {
        val backgroundLabel = findViewById<TextView>(R.id.background_style_label)
        val backgroundGroup = findViewById<RadioGroup>(R.id.background_style_group)
        val coloredRadio = findViewById<RadioButton>(R.id.background_colored)
        val transparentRadio = findViewById<RadioButton>(R.id.background_transparent)

        backgroundLabel.text = "Background"
        coloredRadio.text = "Match Conditions"
        transparentRadio.text = "Transparent"
        transparentRadio.visibility = View.VISIBLE
        if (backgroundGroup.checkedRadioButtonId == -1) {
            backgroundGroup.check(R.id.background_colored)
        }
    }

    private fun configureFixedMediumHourlyOptions() {
        findViewById<TextView>(R.id.forecast_type_label)?.visibility = View.VISIBLE
        findViewById<RadioGroup>(R.id.forecast_type_group)?.visibility = View.VISIBLE
    }

    /**
     * The daily button maps to "daily". Any other state, including no checked button, maps to
     * "hourly".
     */
    private fun selectedForecastType(): String {
        val group = findViewById<RadioGroup>(R.id.forecast_type_group)
        return if (group.checkedRadioButtonId == R.id.forecast_type_daily) "daily" else "hourly"
    }

    /**
     * Reuses the background radio group as a zoom picker. Its layout buttons are removed and one
     * generated button is added per zoom option, with the span in meters stored in the button's
     * tag so selectedRadarSpanMeters can read it back.
     */
    private fun configureRadarWidget() {
        findViewById<TextView>(R.id.header_title)?.text = "Configure Radar Widget"
        findViewById<TextView>(R.id.header_subtitle)?.text = "Choose a location and radar zoom level"
        findViewById<TextView>(R.id.background_style_label)?.text = "Zoom"

        val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
        radioGroup.removeAllViews()
        radioGroup.orientation = LinearLayout.VERTICAL

        val zoomOptions = radarZoomOptions()
        // A null config means this widget has no stored radar setup yet. The span then defaults to
        // 260 000 m (Regional) and the Done button stays hidden.
        val existingConfig = RadarWidgetRepository.loadConfig(this, appWidgetId)
        val selectedSpan = existingConfig?.spanMeters ?: 260_000.0

        zoomOptions.forEach { option ->
            val button = RadioButton(this).apply {
                id = View.generateViewId()
                tag = option.spanMeters
                text = "${option.label} (${option.subtitle})"
                setTextColor(Color.WHITE)
                buttonTintList = ColorStateList.valueOf(Color.parseColor("#4A90E2"))
                setPadding(0, 8, 0, 8)
                // This is an exact Double comparison. A stored span equal to none of the five
                // values checks no button, and the fallback below covers that case.
                isChecked = option.spanMeters == selectedSpan
            }
            radioGroup.addView(button)
        }
        // Fall back to the third option (or the last one) when nothing matched
        if (radioGroup.checkedRadioButtonId == -1 && radioGroup.childCount > 0) {
            radioGroup.check(radioGroup.getChildAt(2.coerceAtMost(radioGroup.childCount - 1)).id)
        }

        // The radar path wires location search and the current-location button itself, because
        // onCreate returns before its own wiring.
        currentLocationButton.setOnClickListener {
            requestCurrentLocation()
        }
        setupSearch()

        // With a saved config, Done saves the same location again with whatever zoom is now
        // checked. Name and subtitle both take the stored locationName, and the id is rebuilt from
        // isCurrent.
        if (existingConfig != null) {
            saveButton.visibility = View.VISIBLE
            saveButton.text = "Done"
            saveButton.setOnClickListener {
                saveRadarLocationAndFinish(
                    LocationOption(
                        id = if (existingConfig.isCurrent) "current" else "saved",
                        name = existingConfig.locationName,
                        subtitle = existingConfig.locationName,
                        latitude = existingConfig.latitude,
                        longitude = existingConfig.longitude,
                        isCurrent = existingConfig.isCurrent
                    )
                )
            }
        }
    }

    private data class RadarZoomOption(
        val label: String,
        val subtitle: String,
        val spanMeters: Double
    )

    /**
     * Spans are in meters and ascending, and the labels give approximate distances in miles. The
     * list order fixes the index used by the fallback in configureRadarWidget.
     */
    private fun radarZoomOptions(): List<RadarZoomOption> = listOf(
        RadarZoomOption("Close", "~40 mi", 65_000.0),
        RadarZoomOption("Near", "~70 mi", 115_000.0),
        RadarZoomOption("Regional", "~160 mi", 260_000.0),
        RadarZoomOption("Wide", "~260 mi", 420_000.0),
        RadarZoomOption("Far", "~400 mi", 650_000.0)
    )

    /**
     * Reads the tag set in configureRadarWidget. When no button is checked or the tag is not a
     * Double, it falls back to 260 000 m.
     */
    private fun selectedRadarSpanMeters(): Double {
        val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
        val checked = findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
        return checked?.tag as? Double ?: 260_000.0
    }
    
    /**
     * Matches a provider class name that contains "SpaceWeather". A null widget info or any
     * exception counts as not a space-weather widget.
     */
    private fun detectSpaceWeatherWidget(): Boolean {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            val provider = widgetInfo?.provider?.className
            val isSpaceWeather = provider?.contains("SpaceWeather") == true
            Log.d("WidgetConfig", "🔍 Widget provider: $provider, isSpaceWeather: $isSpaceWeather")
            return isSpaceWeather
        } catch (e: Exception) {
            Log.e("WidgetConfig", "❌ Error detecting space weather widget: ${e.message}")
            return false
        }
    }
    
    /**
     * Maps the provider class name by substring. An empty name, an unknown provider or an
     * exception all yield FIXED_SQUARE_WEATHER. Each call does a fresh AppWidgetManager lookup,
     * and several save paths call it again instead of reusing the value from onCreate.
     */
    private fun detectWeatherWidgetKind(): WeatherWidgetKind {
        return try {
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)
            val provider = widgetInfo?.provider?.className ?: ""
            when {
                provider.contains("FixedSquareWeatherWidgetReceiver") -> WeatherWidgetKind.FIXED_SQUARE_WEATHER
                provider.contains("FixedStripWeatherWidgetReceiver") -> WeatherWidgetKind.FIXED_STRIP_WEATHER
                provider.contains("FixedMediumHourlyWeatherWidgetReceiver") -> WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER
                provider.contains("RadarWidgetReceiver") -> WeatherWidgetKind.RADAR_WIDGET
                else -> WeatherWidgetKind.FIXED_SQUARE_WEATHER
            }
        } catch (e: Exception) {
            WeatherWidgetKind.FIXED_SQUARE_WEATHER
        }
    }

    internal enum class WeatherWidgetKind {
        FIXED_SQUARE_WEATHER,
        FIXED_STRIP_WEATHER,
        FIXED_MEDIUM_HOURLY_WEATHER,
        RADAR_WIDGET
    }
    
    /**
     * Hides location search entirely and rebuilds the radio group with six named backgrounds. It
     * then loads the stored choice asynchronously, wires Save, and starts a data fetch in
     * parallel. The button text itself is the stored value, so renaming an entry means values
     * stored under the old name no longer match any button.
     */
    private fun configureSpaceWeatherWidget() {
        // Hide location selection UI - skip to background style only
        currentLocationButton.visibility = View.GONE
        searchInput.visibility = View.GONE
        locationListView.visibility = View.GONE
        
        // Update UI for space weather
        findViewById<TextView>(R.id.header_title)?.text = "Configure Space Weather Widget"
        findViewById<TextView>(R.id.header_subtitle)?.visibility = View.GONE
        
        // Replace background style radios with space weather options
        findViewById<TextView>(R.id.background_style_label)?.text = "Background Options"
        val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
        radioGroup.removeAllViews()
        
        // Add space weather background options
        radioGroup.orientation = LinearLayout.VERTICAL
        val backgrounds = listOf("Aurora", "KP Nebula", "Deep Space", "Cosmic", "Stellar", "Transparent")
        backgrounds.forEach { bgName ->
            val radioButton = RadioButton(this).apply {
                id = View.generateViewId()
                text = bgName
                setTextColor(Color.WHITE)
                buttonTintList = ColorStateList.valueOf(Color.parseColor("#4A90E2"))
                setPadding(0, 8, 0, 8)
            }
            radioGroup.addView(radioButton)
        }
        
        loadExistingSpaceWeatherBackground()

        saveButton.visibility = View.VISIBLE
        saveButton.setOnClickListener {
            saveSpaceWeatherBackgroundAndFinish()
        }
        
        // Fetch and save initial space weather data
        fetchAndSaveSpaceWeatherData()
    }
    
    /**
     * Looks for this widget's Glance id among both space-weather widget classes. A failure in
     * either class lookup counts as "no ids", and a failing id comparison counts as "no match", so
     * one failing class does not stop the other from being searched.
     */
    private fun loadExistingSpaceWeatherBackground() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val glanceManager = GlanceAppWidgetManager(applicationContext)
                val smallGlanceIds = try {
                    glanceManager.getGlanceIds(SpaceWeatherWidget::class.java)
                } catch (e: Exception) {
                    emptyList()
                }
                val mediumGlanceIds = try {
                    glanceManager.getGlanceIds(SpaceWeatherWidgetMedium::class.java)
                } catch (e: Exception) {
                    emptyList()
                }
                val existingGlanceId = (smallGlanceIds + mediumGlanceIds).firstOrNull {
                    try {
                        glanceManager.getAppWidgetId(it) == appWidgetId
                    } catch (e: Exception) {
                        false
                    }
                }
                
                // The stored value is matched against the names in the backgrounds list, in button
                // order. With no widget match or no stored key, "KP Nebula" is preselected.
                val selectedBackground = Ref.ObjectRef<String>().apply { element = "KP Nebula" } // default
                if (existingGlanceId != null) {
                    val isMediumSize = mediumGlanceIds.contains(existingGlanceId)
                    // The block only reads the widget's background_option key and writes nothing back.
                    updateAppWidgetState(applicationContext, existingGlanceId) { state ->
                        ReadSpaceWeatherBackgroundOption(selectedBackground, isMediumSize)(state)
                    }
                }
                
                withContext(Dispatchers.Main) {
                    SelectSpaceWeatherBackgroundOption(this@WidgetConfigurationActivity, selectedBackground)()
                }
            } catch (e: Exception) {
                Log.e("WidgetConfig", "❌ Failed to load space weather background: ${e.message}")
            }
        }
    }
    
    /**
     * Reads the checked button and writes it to whichever Glance widget matches appWidgetId.
     * Unlike the load path, getGlanceIds failures are not caught per class here; they reach the
     * outer catch and show the save error. With no matching Glance id nothing is written, but
     * finishSpaceWeatherSave still runs.
     */
    private fun saveSpaceWeatherBackgroundAndFinish() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
                // Uses the text of the checked button, or "KP Nebula" when none is checked.
                val selectedBackground = findViewById<RadioButton>(radioGroup.checkedRadioButtonId)
                    ?.text?.toString() ?: "KP Nebula"

                val glanceManager = GlanceAppWidgetManager(applicationContext)
                val smallGlanceIds = glanceManager.getGlanceIds(SpaceWeatherWidget::class.java)
                val mediumGlanceIds = glanceManager.getGlanceIds(SpaceWeatherWidgetMedium::class.java)
                val glanceId = (smallGlanceIds + mediumGlanceIds).firstOrNull {
                    try {
                        glanceManager.getAppWidgetId(it) == appWidgetId
                    } catch (e: Exception) {
                        false
                    }
                }
                if (glanceId != null) {
                    val isMediumSize = mediumGlanceIds.contains(glanceId)
                    // The choice goes to the key the widgets read (background_option), and the
                    // matching widget class is redrawn after the write.
                    updateAppWidgetState(applicationContext, glanceId) { state ->
                        setSpaceWeatherBackground(state, isMediumSize, selectedBackground)
                    }
                    // The redraw goes to the widget class whose list the Glance id was found in.
                    if (isMediumSize) {
                        SpaceWeatherWidgetMedium().update(applicationContext, glanceId)
                    } else {
                        SpaceWeatherWidget().update(applicationContext, glanceId)
                    }
                }

                withContext(Dispatchers.Main) {
                    finishSpaceWeatherSave()
                }
            } catch (e: Exception) {
                Log.e("WidgetConfig", "❌ Error saving space weather background: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    showSpaceWeatherSaveError(e)
                }
            }
        }
    }
    
    /**
     * Runs alongside the user's choice and never blocks or reports to the screen. The result is
     * stored as JSON under the single key "space_weather_data", shared by all widgets rather than
     * one per widget, and failures are only logged.
     */
    private fun fetchAndSaveSpaceWeatherData() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d("WidgetConfig", "🌐 Fetching space weather data...")
                val weatherData = SpaceWeatherDataFetcher.fetchSpaceWeatherData(applicationContext)
                
                if (weatherData != null) {
                    val json = Gson().toJson(weatherData)
                    WidgetDataModule.setWidgetData(applicationContext, "space_weather_data", json)
                    
                    Log.d("WidgetConfig", "✅ Fetched and saved space weather data")
                } else {
                    Log.e("WidgetConfig", "❌ Failed to fetch space weather data")
                }
            } catch (e: Exception) {
                Log.e("WidgetConfig", "❌ Error fetching space weather data: ${e.message}", e)
            }
        }
    }
    
    /**
     * Reads the stored config for this widget's storage kind and applies it on the main thread.
     * Background defaults to "colored"; forecast type defaults to "hourly" and is read only for
     * the medium hourly widget. Example: no stored config gives colored and hourly. Any exception
     * resets the selection to colored.
     */
    private fun loadExistingBackgroundStyle() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Load background style from widget config
                val widgetKind = detectWeatherWidgetKind()
                if (widgetKind != WeatherWidgetKind.FIXED_SQUARE_WEATHER &&
                    widgetKind != WeatherWidgetKind.FIXED_STRIP_WEATHER &&
                    widgetKind != WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) return@launch
                val storageKind = when (widgetKind) {
                    WeatherWidgetKind.FIXED_SQUARE_WEATHER -> WeatherGlanceStorageKind.FIXED_SQUARE
                    WeatherWidgetKind.FIXED_STRIP_WEATHER -> WeatherGlanceStorageKind.FIXED_STRIP
                    WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER -> WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                    WeatherWidgetKind.RADAR_WIDGET -> WeatherGlanceStorageKind.FIXED_SQUARE
                }
                val config = AdaptiveWeatherRepository.loadConfig(
                    applicationContext,
                    appWidgetId,
                    storageKind
                )
                val backgroundStyle = config?.backgroundStyle ?: "colored"
                val forecastType = if (widgetKind == WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
                    AdaptiveWeatherRepository.loadConfig(applicationContext, appWidgetId, storageKind)
                        ?.forecastType
                        ?: "hourly"
                } else {
                    "hourly"
                }
                
                withContext(Dispatchers.Main) {
                    ApplyExistingBackgroundStyle(this@WidgetConfigurationActivity, backgroundStyle, widgetKind, forecastType)()
                }
            } catch (e: Exception) {
                Log.e("WidgetConfig", "❌ Failed to load background style: ${e.message}")
                withContext(Dispatchers.Main) {
                    ResetBackgroundStyleToColored(this@WidgetConfigurationActivity)()
                }
            }
        }
    }
    
    /**
     * Save-only path for widgets that already have a config. It writes the background style and,
     * for the medium hourly widget, the forecast type, then redraws the widget and queues its
     * refresh.
     */
    private fun saveBackgroundStyleAndFinish() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Get selected background style
                val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
                val selectedId = radioGroup.checkedRadioButtonId

                // Only the transparent button yields "transparent"; the colored button or no
                // selection both give "colored".
                val backgroundStyle = if (selectedId == R.id.background_transparent) {
                    "transparent"
                } else {
                    "colored"
                }
                Log.d("WidgetConfig", "🎨 Background selection: selectedId=$selectedId expected=$backgroundStyle")

                val widgetKind = detectWeatherWidgetKind()
                if (widgetKind != WeatherWidgetKind.FIXED_SQUARE_WEATHER &&
                    widgetKind != WeatherWidgetKind.FIXED_STRIP_WEATHER &&
                    widgetKind != WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) return@launch
                val storageKind = when (widgetKind) {
                    WeatherWidgetKind.FIXED_SQUARE_WEATHER -> WeatherGlanceStorageKind.FIXED_SQUARE
                    WeatherWidgetKind.FIXED_STRIP_WEATHER -> WeatherGlanceStorageKind.FIXED_STRIP
                    WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER -> WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                    WeatherWidgetKind.RADAR_WIDGET -> WeatherGlanceStorageKind.FIXED_SQUARE
                }
                AdaptiveWeatherRepository.updateBackgroundStyle(
                    applicationContext,
                    appWidgetId,
                    backgroundStyle,
                    storageKind
                )
                if (widgetKind == WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
                    AdaptiveWeatherRepository.updateForecastType(
                        applicationContext,
                        appWidgetId,
                        selectedForecastType(),
                        storageKind
                    )
                }
                // Each kind redraws at once from what is already stored, then queues its refresh
                // worker with a 0 ms delay so fresh data follows.
                when (widgetKind) {
                    WeatherWidgetKind.FIXED_SQUARE_WEATHER -> {
                        FixedSquareWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                        FixedSquareWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, 0L)
                    }
                    WeatherWidgetKind.FIXED_STRIP_WEATHER -> {
                        FixedStripWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                        FixedStripWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, 0L)
                    }
                    WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER -> {
                        FixedMediumHourlyWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                        FixedMediumHourlyWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, 0L)
                    }
                    WeatherWidgetKind.RADAR_WIDGET -> Unit
                }

                withContext(Dispatchers.Main) {
                    FinishWithBackgroundStyleSaved(this@WidgetConfigurationActivity)()
                }
            } catch (e: Exception) {
                android.util.Log.e("WidgetConfig", "❌ Error saving background style: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    SaveBackgroundStyleErrorUpdate(this@WidgetConfigurationActivity, e)()
                }
            }
        }
    }
    
    /**
     * Searches once the trimmed query reaches 4 characters, and an empty query clears the results.
     * Queries of 1 to 3 characters change nothing, so earlier results stay on screen. Each
     * keystroke at 4 or more starts a new search, and searchLocations cancels the one before it.
     */
    private fun setupSearch() {
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                if (query.length >= 4) {
                    searchLocations(query)
                } else if (query.isEmpty()) {
                    clearSearchResults()
                }
            }
            
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Makes a blocking HTTP GET to the Open-Meteo geocoding search, limited to one country code
     * and 10 results, so it must run off the main thread. A non-200 status or a body with no
     * "results" array gives an empty list. Network, timeout and JSON errors are thrown to the
     * caller.
     */
    internal fun searchOpenMeteoCountry(query: String, countryCode: String): List<LocationOption> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val request = URL(
            "https://geocoding-api.open-meteo.com/v1/search" +
                "?name=$encodedQuery&count=10&language=en&format=json&countryCode=$countryCode"
        )
        // The connection is wrapped by Firebase Performance for request metrics. Both timeouts are
        // 10 s, so a stalled request ends in an exception instead of holding the search open.
        val connection = (FirebasePerfUrlConnection.instrument(request.openConnection()) as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            return emptyList()
        }

        // disconnect runs in finally, so the connection is released even when reading the body
        // throws.
        val response = try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val results = JSONObject(response).optJSONArray("results") ?: return emptyList()
        val locations = mutableListOf<LocationOption>()

        for (i in 0 until results.length()) {
            val item = results.getJSONObject(i)
            val city = item.optString("name", "")
            val state = item.optString("admin1", "")
            val country = item.optString("country", "")
            // A result without country_code is treated as coming from the requested country.
            val resultCountryCode = item.optString("country_code", countryCode)
            val latitude = item.optDouble("latitude", 0.0)
            val longitude = item.optDouble("longitude", 0.0)
            val population = item.optLong("population", 0L)

            // Skips results whose country the helper does not accept for widget search. It also
            // skips (0, 0), which is what optDouble returns when both coordinates are missing.
            if (!WidgetCanadaLocation.isSupportedWidgetSearchCountry(resultCountryCode, country)) continue
            if (latitude == 0.0 && longitude == 0.0) continue

            // The label is the city plus the formatted region, with blanks dropped. Example: city
            // "Springfield" with a blank region label gives just "Springfield". If both parts are
            // blank, name and subtitle are blank too.
            val regionParts = listOf(city, WidgetCanadaLocation.formatSearchRegionLabel(state, resultCountryCode)).filter { it.isNotBlank() }
            locations.add(
                LocationOption(
                    id = "search_${countryCode}_${item.optInt("id", i)}",
                    name = regionParts.joinToString(", ").ifBlank { city },
                    subtitle = regionParts.joinToString(", ").ifBlank { city },
                    latitude = latitude,
                    longitude = longitude,
                    isCurrent = false,
                    population = population
                )
            )
        }
        return locations
    }

    /**
     * Called on the main thread from the text watcher. The new job shows the spinner through the
     * main dispatcher before the network work runs on IO.
     */
    private fun searchLocations(query: String) {
        // Cancelling the previous job lets only the latest query update the list; searchLocationsWork
        // ignores failures from a cancelled job.
        searchJob?.cancel()
        searchJob = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                loadingView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
            }
            // The two countries are queried one after the other, ordered by population and shown
            // by searchLocationsWork; a cancelled search ends quietly there.
            searchLocationsWork(query)
        }
    }
    
    /**
     * Empties the shared list and notifies the adapter. The as? cast gives null when no
     * LocationAdapter is attached, and then nothing is notified.
     */
    private fun clearSearchResults() {
        loadingView.visibility = View.GONE
        errorView.visibility = View.GONE
        locationListView.visibility = View.GONE
        locations.clear()
        (locationListView.adapter as? LocationAdapter)?.notifyDataSetChanged()
    }
    
    /**
     * Hides loading and results and shows the message; the locations list itself is left
     * unchanged.
     */
    private fun showError(message: String) {
        loadingView.visibility = View.GONE
        locationListView.visibility = View.GONE
        errorView.visibility = View.VISIBLE
        errorView.text = message
    }
    
    /**
     * Entry point for a chosen location. It must run on the main thread because hideKeyboard
     * touches views. Radar widgets branch off to their own saver; for the fixed weather kinds, the
     * background and forecast type are read and handed to saveGlanceBackedWeatherLocation, which
     * saves, redraws and finishes.
     */
    internal fun saveLocationAndFinish(location: LocationOption) {
        // Hide keyboard immediately
        hideKeyboard()

        val widgetKind = detectWeatherWidgetKind()
        if (widgetKind == WeatherWidgetKind.RADAR_WIDGET) {
            saveRadarLocationAndFinish(location)
            return
        }
        
        // Show loading indicator
        runOnUiThread {
            loadingView.visibility = View.VISIBLE
            locationListView.visibility = View.GONE
            errorView.visibility = View.GONE
        }
        
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Get selected background style
                val radioGroup = findViewById<RadioGroup>(R.id.background_style_group)
                val selectedId = radioGroup.checkedRadioButtonId

                val backgroundStyle = if (selectedId == R.id.background_transparent) {
                    "transparent"
                } else {
                    // Treat "Colored" and any unexpected value as colored
                    "colored"
                }

                // Fixed weather widgets take the Glance-backed save, with the forecast type read
                // only for the medium hourly kind. That call also finishes the activity, so the
                // coroutine returns right after it.
                if (widgetKind == WeatherWidgetKind.FIXED_SQUARE_WEATHER ||
                    widgetKind == WeatherWidgetKind.FIXED_STRIP_WEATHER ||
                    widgetKind == WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
                    val storageKind = when (widgetKind) {
                        WeatherWidgetKind.FIXED_SQUARE_WEATHER -> WeatherGlanceStorageKind.FIXED_SQUARE
                        WeatherWidgetKind.FIXED_STRIP_WEATHER -> WeatherGlanceStorageKind.FIXED_STRIP
                        WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER -> WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY
                        WeatherWidgetKind.RADAR_WIDGET -> WeatherGlanceStorageKind.FIXED_SQUARE
                    }
                    val forecastType = if (widgetKind == WeatherWidgetKind.FIXED_MEDIUM_HOURLY_WEATHER) {
                        selectedForecastType()
                    } else {
                        "hourly"
                    }
                    saveGlanceBackedWeatherLocation(location, backgroundStyle, storageKind, forecastType)
                    return@launch
                }

                // Save location to widget-specific key
                val prefs = WidgetDataModule.getSharedPreferences(applicationContext)
                val locationJson = JSONObject().apply {
                    put("id", location.id)
                    put("name", location.name)
                    put("latitude", location.latitude)
                    put("longitude", location.longitude)
                    put("isCurrent", location.isCurrent)
                }
                val locationKey = "widget_${appWidgetId}_location"
                WidgetDataModule.setLocationData(applicationContext, locationKey, locationJson.toString(), false)

                // Initialize Glance state with background style BEFORE fetching
                val glanceManager = GlanceAppWidgetManager(applicationContext)
                val allGlancePairs = glanceManager.getGlanceIds(WeatherWidgetMedium::class.java)
                val existingGlanceId = allGlancePairs.firstOrNull {
                    try {
                        glanceManager.getAppWidgetId(it) == appWidgetId
                    } catch (e: Exception) {
                        false
                    }
                }
                if (existingGlanceId != null) {
                    updateAppWidgetState(applicationContext, existingGlanceId) { state ->
                        state[stringPreferencesKey("background_style")] = backgroundStyle
                    }
                    Log.d("WidgetConfig", "✅ Initialized Glance state with background style: $backgroundStyle")
                }

                Log.d("WidgetConfig", "✅ Saved location for widget $appWidgetId: ${location.name}")
                Log.d("WidgetConfig", "📍 Saved to key: $locationKey")
                Log.d(
                    "WidgetConfig",
                    "🔍 Verify: $locationKey = ${WidgetDataModule.getLocationData(applicationContext, locationKey) != null}"
                )

                // Fetch real weather data immediately
                val weatherData = fetchWeatherData(
                    location.name,
                    location.latitude,
                    location.longitude,
                    applicationContext
                )
                
                if (weatherData != null) {
                    val json = Gson().toJson(weatherData)
                    val dataKey = "widget_${appWidgetId}_data"
                    WidgetDataModule.setWidgetData(applicationContext, dataKey, json, false)
                    Log.d("WidgetConfig", "✅ Fetched initial weather data")
                    Log.d("WidgetConfig", "📊 Saved to key: $dataKey")
                    Log.d("WidgetConfig", "📊 Data: ${weatherData.location.name}, ${weatherData.current.temperature}°F")

                    val savedJson = prefs.getString(dataKey, null)
                    Log.d("WidgetConfig", "🔍 Verification - Data saved: ${savedJson != null}")
                    if (savedJson != null) {
                        Log.d("WidgetConfig", "🔍 Data length: ${savedJson.length} characters")
                        val parsedData = WidgetDataParser.parseWeatherData(savedJson)
                        if (parsedData != null) {
                            Log.d("WidgetConfig", "🔍 Verified location in saved data: ${parsedData.location.name}")
                        }
                    }
                    val widgetKeys = prefs.all.keys.filter { it.startsWith("widget_${appWidgetId}_") }
                    Log.d("WidgetConfig", "🔍 All widget_${appWidgetId}_* keys: $widgetKeys")
                } else {
                    Log.e("WidgetConfig", "❌ Failed to fetch weather data!")
                }

                // Wait until the saved data is visible to other processes
                var dataVerified = false
                for (attempt in 1..10) {
                    val savedLocation = WidgetDataModule.getLocationData(applicationContext, locationKey)
                    val savedData = if (weatherData != null) {
                        WidgetDataModule.getWidgetData(applicationContext, "widget_${appWidgetId}_data")
                    } else {
                        null
                    }
                    if (savedLocation != null && (weatherData == null || savedData != null)) {
                        Log.d("WidgetConfig", "✅ Data verified across processes on attempt $attempt")
                        dataVerified = true
                        break
                    }
                    Log.d("WidgetConfig", "⏳ Data not yet visible across processes (attempt $attempt), waiting...")
                    delay(200)
                }
                if (!dataVerified) {
                    Log.w("WidgetConfig", "⚠️ Data verification failed, but proceeding with configuration")
                }
                
                // Schedule a refresh for this widget
                try {
                    val refreshRequest = OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                        .setInputData(Data.Builder().putInt("widgetId", appWidgetId).build())
                        .setInitialDelay(100, TimeUnit.MILLISECONDS)
                        .build()
                    
                    WorkManager.getInstance(applicationContext).enqueue(refreshRequest)
                    Log.d("WidgetConfig", "⏰ Scheduled immediate widget refresh for $appWidgetId")
                } catch (e: Exception) {
                    Log.e("WidgetConfig", "Failed to schedule refresh: ${e.message}")
                }

                try {
                    val updateManager = GlanceAppWidgetManager(applicationContext)
                    val mediumGlanceIds = updateManager.getGlanceIds(WeatherWidgetMedium::class.java)
                    val smallGlanceIds = updateManager.getGlanceIds(WeatherWidget::class.java)
                    val stripGlanceIds = updateManager.getGlanceIds(WeatherWidgetStrip::class.java)
                    val glanceId = (mediumGlanceIds + smallGlanceIds + stripGlanceIds).firstOrNull {
                        try {
                            updateManager.getAppWidgetId(it) == appWidgetId
                        } catch (e: Exception) {
                            false
                        }
                    }
                    if (glanceId == null) {
                        Log.d(
                            "WidgetConfig",
                            "⚠️ GlanceId not found for widget $appWidgetId (new widget) - scheduling delayed refresh"
                        )
                        val delayedRequests = listOf(500L, 1500L, 3000L).map { delayMs ->
                            OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
                                .setInputData(Data.Builder().putInt("widgetId", appWidgetId).build())
                                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                                .build()
                        }
                        WorkManager.getInstance(applicationContext).enqueue(delayedRequests)
                        Log.d("WidgetConfig", "⏰ Scheduled 3 delayed widget refreshes for new widget $appWidgetId")
                    } else {
                        val isMedium = mediumGlanceIds.contains(glanceId)
                        val isStrip = stripGlanceIds.contains(glanceId)
                        updateAppWidgetState(applicationContext, glanceId) { state ->
                            saveLocationWidgetState(state, isMedium, backgroundStyle, isStrip)
                            state[stringPreferencesKey("widget_size")] = when {
                                isMedium -> "medium"
                                isStrip -> "strip"
                                else -> "small"
                            }
                        }
                        delay(500)
                        Log.d("WidgetConfig", "🔄 Triggering widget update")
                        if (isMedium) {
                            WeatherWidgetMedium().update(applicationContext, glanceId)
                        } else if (isStrip) {
                            WeatherWidgetStrip().update(applicationContext, glanceId)
                        } else {
                            WeatherWidget().update(applicationContext, glanceId)
                        }
                        delay(500)
                    }
                } catch (e: Exception) {
                    Log.e("WidgetConfig", "❌ Widget update failed: ${e.message}", e)
                }
                
                withContext(Dispatchers.Main) {
                    saveLocationRefresh()
                }
            } catch (e: Exception) {
                android.util.Log.e("WidgetConfig", "Error saving location: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    showError("Failed to save location. Please try again.")
                }
            }
        }
    }

    /**
     * The span is read before the coroutine starts, so the zoom that was checked when the user
     * tapped is the one saved.
     */
    private fun saveRadarLocationAndFinish(location: LocationOption) {
        hideKeyboard()
        val spanMeters = selectedRadarSpanMeters()
        runOnUiThread {
            loadingView.visibility = View.VISIBLE
            locationListView.visibility = View.GONE
            errorView.visibility = View.GONE
        }

        // saveRadarLocation stores the config, renders the snapshot, updates the widget, queues
        // the refresh worker and finishes (or shows the error) on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            saveRadarLocation(location, spanMeters)
        }
    }

    /**
     * Saves the config, gets a first snapshot, waits briefly until the snapshot is readable,
     * redraws the widget, queues a refresh 3 s later, and finishes on the main thread. The config
     * is written before any snapshot call, and both happen before the redraw.
     */
    private suspend fun saveGlanceBackedWeatherLocation(
        location: LocationOption,
        backgroundStyle: String,
        storageKind: WeatherGlanceStorageKind,
        forecastType: String = "hourly"
    ) {
        // Prefer the subtitle for the saved display name unless this is the current location
        val locationDisplayName = widgetLocationDisplayNameForSave(
            if (location.isCurrent) {
                location.name
            } else {
                // Example: a search hit with subtitle "Springfield, Illinois" is saved as
                // "Springfield", because widgetLocationDisplayNameForSave keeps the part before
                // the first comma. A blank subtitle falls back to the name.
                location.subtitle.ifBlank { location.name }
            }
        )
        // forecastType is normalised: any value other than "daily" is stored as "hourly".
        val weatherConfig = AdaptiveWeatherWidgetConfig(
            locationId = location.id,
            locationName = locationDisplayName,
            latitude = location.latitude,
            longitude = location.longitude,
            isCurrent = location.isCurrent,
            backgroundStyle = backgroundStyle,
            forecastType = if (forecastType == "daily") "daily" else "hourly"
        )
        AdaptiveWeatherRepository.saveConfig(applicationContext, appWidgetId, weatherConfig, storageKind)
        // A searched location is fetched directly and the result saved as the snapshot. When that
        // fetch returns null, or for the current location, the repository refreshes from the
        // config with force = true.
        val snapshot = if (!location.isCurrent) {
            // Fetch using the saved display name
            val fetched = fetchWeatherData(
                locationDisplayName,
                location.latitude,
                location.longitude,
                applicationContext
            )
            if (fetched != null) {
                AdaptiveWeatherRepository.saveSnapshot(
                    applicationContext,
                    appWidgetId,
                    weatherConfig,
                    fetched,
                    storageKind
                )
            } else {
                AdaptiveWeatherRepository.refreshSnapshotFromConfig(
                    applicationContext,
                    appWidgetId,
                    weatherConfig,
                    force = true,
                    kind = storageKind
                )
            }
        } else {
            AdaptiveWeatherRepository.refreshSnapshotFromConfig(
                applicationContext,
                appWidgetId,
                weatherConfig,
                force = true,
                kind = storageKind
            )
        }

        // Polls up to 10 times, 200 ms apart, with no wait after the last try: about 1.8 s at
        // most. A snapshot that is still missing only leads to a warning, and the save goes on.
        var snapshotReady = false
        for (attempt in 1..10) {
            if (AdaptiveWeatherRepository.loadSnapshot(applicationContext, appWidgetId, storageKind) != null) {
                snapshotReady = true
                Log.d("WidgetConfig", "✅ Glance snapshot verified ($storageKind) for widget $appWidgetId on attempt $attempt")
                break
            }
            if (attempt < 10) {
                delay(200)
            }
        }
        // The warning is skipped when the snapshot call above returned a value, even if
        // loadSnapshot has not seen it yet.
        if (!snapshotReady && snapshot == null) {
            Log.w("WidgetConfig", "⚠️ Snapshot not visible before finish ($storageKind) widget $appWidgetId")
        }

        // ADAPTIVE does no redraw here. The fixed kinds redraw now from the stored snapshot and
        // queue a refresh worker 3 s later.
        when (storageKind) {
            WeatherGlanceStorageKind.ADAPTIVE -> Unit

            WeatherGlanceStorageKind.FIXED_SQUARE -> {
                FixedSquareWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                FixedSquareWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, delayMs = 3_000L)
            }

            WeatherGlanceStorageKind.FIXED_STRIP -> {
                FixedStripWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                FixedStripWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, delayMs = 3_000L)
            }

            WeatherGlanceStorageKind.FIXED_MEDIUM_HOURLY -> {
                FixedMediumHourlyWeatherWidgetUpdater.updateWidget(applicationContext, appWidgetId)
                FixedMediumHourlyWeatherRefreshWorker.enqueue(applicationContext, appWidgetId, delayMs = 3_000L)
            }
        }

        withContext(Dispatchers.Main) {
            FinishWithGlanceWidgetSaved(this@WidgetConfigurationActivity, storageKind)()
        }
    }
    
    /**
     * Uses the focused view's window token, falling back to the search field's, then clears the
     * search field's focus. Failures are only logged.
     */
    private fun hideKeyboard() {
        try {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val windowToken = currentFocus?.windowToken ?: searchInput.windowToken
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            searchInput.clearFocus()
        } catch (e: Exception) {
            Log.w("WidgetConfig", "Failed to hide keyboard: ${e.message}")
        }
    }
    
    /**
     * Without fine location permission, this only asks for it; the fetch then continues from
     * onRequestPermissionsResult if permission is granted.
     */
    private fun requestCurrentLocation() {
        val hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        
        if (!hasPermission) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
            return
        }
        
        fetchCurrentLocation()
    }
    
    /**
     * Uses the last known GPS location, then the network one; no live location is requested, so a
     * device with nothing cached gets the unavailable message. The locality from reverse geocoding
     * names the option, or "Current Location" when geocoding gives none. Geocoding also runs on
     * IO, and its exceptions go to the error path.
     */
    private fun fetchCurrentLocation() {
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        locationListView.visibility = View.GONE
        
        // Get current location
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                
                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                
                if (location != null) {
                    Log.d("WidgetConfig", "📍 Got current location: ${location.latitude}, ${location.longitude}")
                    
                    // Get address from coordinates
                    val geocoder = Geocoder(this@WidgetConfigurationActivity, Locale.getDefault())
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    val current = addresses?.firstOrNull()
                    val locationName = current?.locality ?: "Current Location"
                    
                    Log.d("WidgetConfig", "📍 Location name: $locationName")
                    
                    val locationOption = LocationOption(
                        id = "current_location",
                        name = locationName,
                        subtitle = "Current Location",
                        latitude = location.latitude,
                        longitude = location.longitude,
                        isCurrent = true
                    )
                    
                    // saveLocationAndFinish hides the keyboard (view work), so it runs on the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        saveLocationAndFinish(locationOption)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        LocationUnavailableUpdate(this@WidgetConfigurationActivity)()
                    }
                }
            } catch (e: Exception) {
                Log.e("WidgetConfig", "Error fetching current location: ${e.message}")
                withContext(Dispatchers.Main) {
                    LocationErrorUpdate(this@WidgetConfigurationActivity, e)()
                }
            }
        }
    }
    
    /**
     * Only the location request code is handled. An empty grantResults, as when the request is
     * interrupted, counts as denied. On denial the message is shown, and the loading and list
     * visibility are left as they were.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchCurrentLocation()
            } else {
                errorView.visibility = View.VISIBLE
                errorView.text = "Location permission denied.\nPlease grant permission to use current location."
            }
        }
    }
    
    /**
     * Reads the activity's locations list directly, so the list must be followed by a notify after
     * every change. The item id is simply the position.
     */
    internal inner class LocationAdapter : BaseAdapter() {
        override fun getCount() = locations.size
        override fun getItem(position: Int) = locations[position]
        override fun getItemId(position: Int) = position.toLong()
        
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is given. The platform two-line layout shows the name on
            // the first line in white and the subtitle on the second in light grey.
            val view = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
            val location = getItem(position)
            
            val text1 = view.findViewById<TextView>(android.R.id.text1)
            val text2 = view.findViewById<TextView>(android.R.id.text2)
            
            text1.text = location.name
            text1.setTextColor(Color.WHITE)
            text1.textSize = 16f
            
            text2.text = location.subtitle
            text2.setTextColor(Color.LTGRAY)
            text2.textSize = 13f
            
            return view
        }
    }
    
    companion object {
        /**
         * Request code that onRequestPermissionsResult uses to recognise the location permission
         * answer.
         */
        private const val LOCATION_PERMISSION_REQUEST = 1001
    }
}
