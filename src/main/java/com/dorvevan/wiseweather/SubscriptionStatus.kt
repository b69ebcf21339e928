/*
 * Holds a subscription's pro and trial flags and an optional expiration date, read from matching
 * JSON keys.
 */
package com.dorvevan.wiseweather

import com.google.gson.annotations.SerializedName

data class SubscriptionStatus(
    @SerializedName("isPro") val isPro: Boolean = false,
    @SerializedName("isInTrial") val isInTrial: Boolean = false,
    @SerializedName("expirationDate") val expirationDate: String? = null
)
