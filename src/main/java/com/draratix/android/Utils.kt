/*
 * Helpers shared by the DraraTix mediation adapters for reading and parsing the server parameter
 * string, adapting the Google Mobile Ads callbacks to plain arguments, turning placement expiry
 * into a lambda, and timing out banners that are never claimed. The parameter string may be JSON
 * with distributorId and placementName keys or, in the older format, a bare distributor ID. Both
 * parsers accept either form.
 */
package com.draratix.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.draratix.android.sdk.banner.DraraTixBannerView
import com.draratix.android.sdk.placement.DraraTixPlacementExpiryListener
import com.draratix.android.sdk.placement.Placement
import kotlinx.coroutines.delay
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns the value of the first key that matches when case is ignored, so "DistributorId" and
 * "distributorid" both match; returns null when no key matches.
 */
internal fun JSONObject.getStringIgnoreCase(key: String): String? =
        this.keys().asSequence().firstOrNull { it.equals(key, ignoreCase = true) }
                ?.let {
                    this.getString(it)
                }

/**
 * Only a null context counts as invalid; a non-null one is not inspected further.
 */
internal fun Context?.isInvalidContext(): Boolean {
    return if (this == null) {
        Log.w("DraraTix", "Context cannot be null.")
        true
    } else false
}

internal fun Bundle.getParametersFromBundle(): String?
{
    val parameters = this.getString("parameter")
    if (parameters == null)
    {
        Log.w("DraraTix", "HyprMarketplace requires the custom event in the AdMob setup to be your to have parameters.")
        return null
    }
    return parameters
}

/**
 * A JSON string without a distributorId key yields null, while a string that is not JSON at all is
 * returned whole as the ID.
 */
internal fun String.getDistributorId(): String? {
    return try {
        val parametersJSON = JSONObject(this)
        return parametersJSON.getStringIgnoreCase("distributorId")

    } catch (error: JSONException) {
        Log.d("DraraTix", "Error parsing server parameters, defaulting to old format of server parameters.")
        return this
    }
}

/**
 * Unlike getDistributorId, both a missing key and a string that is not JSON give defaultName.
 */
internal fun String.getPlacementName(defaultName: String): String {
    return try {
        val parametersJSON = JSONObject(this)
        parametersJSON.getStringIgnoreCase("placementName") ?: defaultName

    } catch (error: JSONException) {
        Log.d("DraraTix", "Error parsing server parameters, defaulting to old format of server parameters being a distributor ID, with placement name $defaultName")
        return defaultName
    }
}

/**
 * These overloads build an AdError and default its domain to "DraraTix".
 */
internal fun MediationAdLoadCallback<*, *>.onFailure(code: Int, message: String, domain: String = "DraraTix") {
    onFailure(AdError(code, message, domain))
}

internal fun MediationRewardedAdCallback.onAdFailedToShow(code: Int, message: String, domain: String = "DraraTix") {
    onAdFailedToShow(AdError(code, message, domain))
}

internal fun MediationInterstitialAdCallback.onAdFailedToShow(code: Int, message: String, domain: String = "DraraTix") {
    onAdFailedToShow(AdError(code, message, domain))
}

/**
 * Wraps the name and amount in a RewardItem so that DraraTix reward events can be passed straight
 * through.
 */
internal fun MediationRewardedAdCallback.onUserEarnedReward(rewardName: String, rewardValue: Int) {
    this.onUserEarnedReward(object : RewardItem {
        override fun getType() = rewardName

        override fun getAmount() = rewardValue
    })
}

/**
 * Adapts the single-method expiry listener to a Kotlin lambda that receives the expired placement.
 */
internal fun Placement.doOnPlacementAdExpired(block: (placement: Placement) -> Unit) {
    this.setPlacementExpiryListener(object : DraraTixPlacementExpiryListener {
        override fun onAdExpired(placement: Placement) {
            block(placement)
        }
    })
}

/**
 * Runs while a loaded banner waits for AdMob to ask for its view, which cancels it. A banner that
 * is never asked for is destroyed after UNCLAIMED_BANNER_TIMEOUT_MS.
 */
internal suspend fun DraraTixBannerView.adLoadedAction(adapter: DraraTixCustomEventBanner) {
    delay(UNCLAIMED_BANNER_TIMEOUT_MS)
    Log.d("DraraTixBanner", "Banner for placement $placementName was never shown, destroying it")
    adapter.attachJob = null
    destroy()
}

/**
 * 60,000 ms, that is one minute.
 */
private const val UNCLAIMED_BANNER_TIMEOUT_MS = 60_000L
