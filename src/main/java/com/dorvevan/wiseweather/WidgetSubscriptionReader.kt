/*
 * Works out a widget's subscription status by checking several stored JSON sources in a fixed
 * order and returning the first one that parses. readLatest first reads the current and the
 * verified status keys, each from the widget data provider and then from the widget prefs. It then
 * falls through to the RN AsyncStorage prefs file, an optional provider key and the
 * widgetWeatherData prefs entry; the last two carry a nested subscription object. All decoding
 * goes through parseSubscriptionObject, and parse errors yield null so the search moves on. If
 * nothing is found or anything throws, the widget is treated as Pro.
 */
package com.dorvevan.wiseweather

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Shared subscription-status reading logic for the Android widgets.
 */
object WidgetSubscriptionReader {

    const val KEY_SUBSCRIPTION_STATUS = "subscription_status"
    /**
     * Holds the last verified status; readLatest prefers it over the current status only when it
     * is Pro and the current one is not.
     */
    const val KEY_SUBSCRIPTION_STATUS_VERIFIED = "subscription_status_verified"
    private const val RN_PREFS_NAME = "RN_ASYNC_STORAGE"
    private const val RN_SUBSCRIPTION_KEY = "@subscription_status"
    private const val PREFS_KEY_WIDGET_WEATHER_DATA = "widgetWeatherData"

    /**
     * Returns the latest subscription status found across all persistence sources.
     * A verified Pro snapshot takes precedence over a non-Pro status (downgrade deferral).
     *
     * @param logTag Tag used in [Log] statements.
     * @param genericContentProviderKey Optional last-resort key to read from the
     *   widget data provider; its payload may embed a `subscription` object.
     *   Pass null to skip.
     * @param includeWidgetWeatherDataFromPrefs When true, also checks the
     *   "widgetWeatherData" prefs key, whose payload may embed a `subscription` object.
     */
    fun readLatest(
        context: Context,
        logTag: String,
        genericContentProviderKey: String? = null,
        includeWidgetWeatherDataFromPrefs: Boolean = false,
    ): SubscriptionStatus {
        // Any exception thrown in here, for example by a prefs read, skips every later source and
        // drops straight to the Pro fallback below.
        try {
            val prefs = WidgetDataModule.getSharedPreferences(context)

            // The provider copy wins over the prefs copy; prefs are read only when the provider
            // gives null, a blank value or unparseable JSON.
            var statusProvider = readLatestFromProvider(context, logTag, KEY_SUBSCRIPTION_STATUS)
            if (statusProvider == null) {
                statusProvider = readLatestFromPrefsKey(prefs, logTag, KEY_SUBSCRIPTION_STATUS)
            }

            var statusVerifiedProvider = readLatestFromProvider(
                context,
                logTag,
                KEY_SUBSCRIPTION_STATUS_VERIFIED,
            )
            if (statusVerifiedProvider == null) {
                statusVerifiedProvider = readLatestFromPrefsKey(prefs, logTag, KEY_SUBSCRIPTION_STATUS_VERIFIED)
            }

            // Example: current {isPro:false} with verified {isPro:true} returns the verified
            // status, while current {isPro:true} is returned as is whatever the verified one says.
            if (statusProvider != null) {
                val verifiedIsPro = statusVerifiedProvider?.isPro == true
                if (verifiedIsPro && !statusProvider.isPro) {
                    Log.d(logTag, "📱 Deferring non-Pro downgrade; using verified snapshot")
                    // Cannot be null here, because verifiedIsPro is true only when a verified
                    // status exists.
                    return statusVerifiedProvider!!
                }
                return statusProvider
            }
            // Reached only when no current status parsed, so a verified status of either kind is
            // used before the older sources.
            statusVerifiedProvider?.let { return it }

            // --- SharedPreferences (RN AsyncStorage) ---
            val rnPrefs = context.getSharedPreferences(RN_PREFS_NAME, Context.MODE_PRIVATE)
            val subscriptionStatusJson = rnPrefs.getString(RN_SUBSCRIPTION_KEY, null)

            // A blank or malformed value falls through to the next source instead of returning.
            if (!subscriptionStatusJson.isNullOrBlank()) {
                parseSubscriptionJsonString(subscriptionStatusJson)?.let { parsed ->
                    Log.d(logTag, "📱 Subscription from RN AsyncStorage isPro=${parsed.isPro}")
                    return parsed
                }
            }

            // --- Generic ContentProvider cached weather data ---
            if (genericContentProviderKey != null) {
                val cachedJson = WidgetDataModule.getWidgetData(context, genericContentProviderKey)
                if (!cachedJson.isNullOrBlank()) {
                    // Unlike the status keys, this payload must hold a nested subscription object;
                    // a parent without one yields null and the search continues.
                    parseEmbeddedSubscription(cachedJson)?.let { parsed ->
                        Log.d(logTag, "📱 Subscription from cached provider key=$genericContentProviderKey isPro=${parsed.isPro}")
                        return parsed
                    }
                }
            }

            // --- SharedPreferences (widgetWeatherData) ---
            if (includeWidgetWeatherDataFromPrefs) {
                val widgetWeatherDataJson = prefs.getString(PREFS_KEY_WIDGET_WEATHER_DATA, null)
                if (!widgetWeatherDataJson.isNullOrBlank()) {
                    parseEmbeddedSubscription(widgetWeatherDataJson)?.let { parsed ->
                        Log.d(logTag, "📱 Subscription from prefs widgetWeatherData isPro=${parsed.isPro}")
                        return parsed
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "❌ Error reading subscription status: ${e.message}", e)
        }

        // Fail-open: assume Pro until the app verifies the subscription.
        Log.w(logTag, "⚠️ No subscription status found; assuming Pro pending app verification (iOS widget parity)")
        return SubscriptionStatus(true, false, null)
    }

    /**
     * Whether the latest subscription status (see [readLatest]) is Pro.
     */
    fun isSubscribed(context: Context): Boolean {
        // Passes no provider key but opts into the widgetWeatherData prefs check, so only the
        // generic provider step is skipped.
        return readLatest(context, "WidgetSubscriptionReader", null, true).isPro
    }

    private fun readLatestFromProvider(
        context: Context,
        logTag: String,
        key: String,
    ): SubscriptionStatus? {
        val jsonString = WidgetDataModule.getWidgetData(context, key)
        if (jsonString.isNullOrBlank()) return null
        return parseSubscriptionJsonString(jsonString)?.also { parsed ->
            Log.d(logTag, "📱 Subscription from ContentProvider key=$key isPro=${parsed.isPro}")
        }
    }

    private fun readLatestFromPrefsKey(
        prefs: android.content.SharedPreferences,
        logTag: String,
        key: String,
    ): SubscriptionStatus? {
        // No blank check is needed here, since a blank string fails JSON parsing and also returns
        // null.
        val jsonString = prefs.getString(key, null) ?: return null
        return parseSubscriptionJsonString(jsonString)?.also { parsed ->
            Log.d(logTag, "📱 Subscription from widget prefs key=$key isPro=${parsed.isPro}")
        }
    }

    private fun parseSubscriptionJsonString(jsonString: String): SubscriptionStatus? {
        return try {
            val json = JSONObject(jsonString)
            parseSubscriptionObject(json)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseEmbeddedSubscription(parentJson: String): SubscriptionStatus? {
        return try {
            val json = JSONObject(parentJson)
            json.optJSONObject("subscription")?.let { parseSubscriptionObject(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Missing fields default to non-Pro, not in trial and no expiry, so even an empty object {}
     * counts as a found non-Pro status and stops the search; an empty expirationDate also becomes
     * null.
     */
    private fun parseSubscriptionObject(json: JSONObject): SubscriptionStatus {
        val expirationDateStr = json.optString("expirationDate", "")
        return SubscriptionStatus(
            isPro = json.optBoolean("isPro", false),
            isInTrial = json.optBoolean("isInTrial", false),
            expirationDate = if (expirationDateStr.isNotEmpty()) expirationDateStr else null,
        )
    }
}
