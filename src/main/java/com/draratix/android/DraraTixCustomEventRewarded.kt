/*
 * Adapts a DraraTix placement into a rewarded ad that the Google Mobile Ads mediation layer can
 * load and show. loadRewardedAd checks the context and server parameters, records the placement
 * name, and hands the distributor ID to DraraTixInitController. Once the SDK reports success, the
 * placement is loaded and the load callback is answered. A successful load yields the
 * MediationRewardedAdCallback through which every later show, expiry, impression and reward event
 * is forwarded, so showAd has a callback to report to only after a load has succeeded.
 */
package com.draratix.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement

@Keep
class DraraTixCustomEventRewarded : DraraTixCustomEvent(), MediationRewardedAd {
    /**
     * Set only by onAdAvailable and null until a load succeeds, so the safe calls on it do nothing
     * before then.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null
    private var placementName = ""
    /**
     * Looked up from DraraTix on every access using the current placementName, so it refers to
     * whatever placement the last loadRewardedAd recorded.
     */
    private val rewardedPlacement: Placement
        get() = DraraTix.getPlacement(placementName)


    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        Log.d("DraraTixRewarded", "loadRewardedAd")
        val context = adConfiguration.context
        if (context.isInvalidContext()) {
            mediationAdLoadCallback.onFailure(AdError(3, "Context is invalid", "DraraTix"))
            return
        }
        val serverParameters: Bundle = adConfiguration.serverParameters
        val parameters = serverParameters.getParametersFromBundle()
        if (parameters == null) {
            mediationAdLoadCallback.onFailure(AdError(3, "Server parameters are null", "DraraTix"))
            return
        }
        val distributorId = parameters.getDistributorId()
        // Falls back to "Rewarded" when the parameter string is not JSON or has no placementName
        // key; for example, a plain "abc123" gives distributor "abc123" and placement "Rewarded".
        placementName = parameters.getPlacementName("Rewarded")
        // Null only when the parameters parse as JSON but carry no distributorId key; a string
        // that is not JSON is itself used as the ID.
        if (distributorId == null) {
            Log.e("DraraTixRewarded", "Distributor is invalid, initialization failed")
            mediationAdLoadCallback.onFailure(
                AdError(
                    3,
                    "Distributor is invalid, initialization failed",
                    "DraraTix"
                )
            )
            return
        }
        val tagForChildDirectedTreatmentInt: Int = adConfiguration.taggedForChildDirectedTreatment()
        // Only the explicit TRUE tag marks the user as age-restricted; false and unspecified tags
        // both map to false.
        val tagForChildDirectedTreatment =
            tagForChildDirectedTreatmentInt == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
        // The lambdas may run right away or later, once a pending SDK initialization reports its
        // result.
        DraraTixInitController.initializeSDKWithDistributorId(
            context,
            distributorId,
            tagForChildDirectedTreatment,
            { initializationSuccessful(mediationAdLoadCallback) },
            { initializationFailed(mediationAdLoadCallback) }
        )
    }


    private fun onAdAvailable(mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        rewardedAdCallback = mediationAdLoadCallback.onSuccess(this)
    }
    private fun onAdNotAvailable(placement: Placement, mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        mediationAdLoadCallback.onFailure(AdError(3, "Ad not available for placement ${placement.name}", "DraraTix"))
    }

    private fun initializationSuccessful(mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        // Registered before loading so that an ad expiring after a successful load is reported as
        // a show failure through the stored callback.
        rewardedPlacement.doOnPlacementAdExpired {
            Log.d("DraraTixRewarded", "onAdExpired for placement ${it.name}")
            rewardedAdCallback?.onAdFailedToShow(AdError(3, "Ad Expired for placement ${it.name}.", "DraraTix"))
        }

        rewardedPlacement.loadAd { loadSuccessful ->
            if (loadSuccessful) {
                onAdAvailable(mediationAdLoadCallback)
            } else {
                onAdNotAvailable(rewardedPlacement, mediationAdLoadCallback)
            }
        }
    }

    private fun initializationFailed(mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        mediationAdLoadCallback.onFailure(AdError(3, "Initialization Failed", "DraraTix"))
    }

    override fun showAd(context: Context) {
        Log.d("DraraTixRewarded", "showAd")
        // Availability is checked at show time because the loaded ad may have expired since it
        // loaded.
        if (rewardedPlacement.isAdAvailable) {
            showAd()
        } else {
            Log.w("DraraTixRewarded", "No ad available when requesting to show a rewarded ad.")
            rewardedAdCallback?.apply {
                onAdFailedToShow(AdError(3, "No ad available when requesting to show a rewarded ad.", "DraraTix"))
            }
        }
    }

    private fun showAd() {
        // Callbacks in order: closed, display error, impression, started, rewarded
        rewardedPlacement.showAd(
            { _ ->
                rewardedAdCallback?.onVideoComplete()
                rewardedAdCallback?.onAdClosed()
            },
            { _, draraTixError ->
                rewardedAdCallback?.apply {
                    onAdFailedToShow(AdError(0, "Ad Display Error: ${draraTixError.name}", "DraraTix"))
                }
            },
            { rewardedAdCallback?.reportAdImpression() },
            { rewardedAdCallback?.onAdOpened()
                rewardedAdCallback?.onVideoStart()
            },
            { _, rewardName, rewardAmount ->
                rewardedAdCallback?.apply {
                    onUserEarnedReward(rewardName, rewardAmount)
                }
            })
    }

    companion object
}
