/*
 * Loads and shows an interstitial ad for mediation. The class is its own MediationInterstitialAd,
 * so once a load succeeds the mediation SDK calls showAd on this same instance. The load checks
 * the context and server parameters, stores a weak context and the placement name, and initializes
 * the SDK through DraraTixInitController. After initialization it registers an expiry handler and
 * loads the placement. On success it keeps the callback that onSuccess returns, which later
 * receives the expiry, open, impression and close events; before that the callback is null, so
 * those safe calls do nothing.
 */
package com.draratix.android

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement

import java.lang.ref.WeakReference

/**
 * The DraraTixCustomEventInterstitial class is used as the DraraTix implementation of the Custom Event framework.
 * This class will be used to show Interstitial ads.
 */
@Keep
class DraraTixCustomEventInterstitial: DraraTixCustomEvent(), MediationInterstitialAd {

    /**
     * Assigned only in onAdAvailable and read through safe calls everywhere else.
     */
    private var mediationInterstitialAdCallback: MediationInterstitialAdCallback? = null
    /**
     * Read only in showAd, to check that the load-time context has not been collected.
     */
    private var contextWeakReference: WeakReference<Context>? = null
    private var placementName = ""

    /**
     * Each read calls DraraTix.getPlacement again with the current placementName, so placementName
     * must be set before the first read.
     */
    private val interstitialPlacement get() = DraraTix.getPlacement(placementName)

    override fun loadInterstitialAd(
        mediationAdConfiguration: MediationInterstitialAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val context = mediationAdConfiguration.context
        if (context.isInvalidContext()) {
            mediationAdLoadCallback.onFailure(3, "Context is invalid")
            return
        }

        val serverParameters = mediationAdConfiguration.serverParameters
        val params = serverParameters.getParametersFromBundle()
        if (params == null) {
            mediationAdLoadCallback.onFailure(3, "Server parameters are null")
            return
        }
        val distributorId = params.getDistributorId()
        if (distributorId == null) {
            Log.e(TAG, "Distributor is invalid, initialization failed")
            mediationAdLoadCallback.onFailure(3, "Distributor is invalid, initialization failed")
            return
        }

        contextWeakReference = WeakReference(context)
        // "Interstitial" is passed to getPlacementName here, where the banner passes an empty
        // string.
        placementName = params.getPlacementName("Interstitial")

        DraraTixInitController.initializeSDKWithDistributorId(
            context, distributorId, mediationAdConfiguration.taggedForChildDirectedTreatment() == 1,
            { initializationSuccessful(mediationAdLoadCallback) },
            { onAdNotAvailable(interstitialPlacement, mediationAdLoadCallback) }
        )
    }

    private fun initializationSuccessful(mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        // Registered before loadAd. If expiry arrives after a successful load, it is reported as a
        // failure to show through the stored callback.
        interstitialPlacement.doOnPlacementAdExpired { placement ->
            Log.d(TAG, "onAdExpired for placement ${placement.name}")
            mediationInterstitialAdCallback?.onAdFailedToShow(3, "Ad Expired for placement ${placement.name}.")
        }

        interstitialPlacement.loadAd { isAdAvailable ->
            Log.d(TAG, "Attempt to load ad for placement ${interstitialPlacement.name}")
            if (isAdAvailable) {
                Log.d(TAG, "Ad available for placement ${interstitialPlacement.name}")
                onAdAvailable(mediationAdLoadCallback)
            } else {
                Log.d(TAG, "Ad not available for placement ${interstitialPlacement.name}")
                onAdNotAvailable(interstitialPlacement, mediationAdLoadCallback)
            }
        }
    }

    private fun onAdAvailable(mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd,
            MediationInterstitialAdCallback>) {
        // Passing this makes the showAd override below the entry point for showing, and the
        // returned callback is stored for later events.
        mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(this@DraraTixCustomEventInterstitial)
    }

    private fun onAdNotAvailable(placement: Placement,
                                 mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd,
                                         MediationInterstitialAdCallback>
    ) {
        // The placement name in the message lets the failure be traced to the server-configured
        // placement.
        mediationAdLoadCallback.onFailure(3, "Ad not available for placement ${placement.name}")
    }

    override fun showAd(context: Context) {
        // The context argument is ignored, and only the weak reference stored at load time is
        // checked; if it has been cleared, the ad is reported as closed without being shown.
        if (contextWeakReference?.get() == null) {
            Log.w(TAG, "A valid Context is required to show DraraTix.")
            mediationInterstitialAdCallback?.onAdClosed()
        } else if (interstitialPlacement.isAdAvailable) {
            showAd()
        } else {
            Log.w(TAG, "No ad available when requesting to show a interstitial ad.")
            mediationInterstitialAdCallback?.onAdClosed()
        }
    }

    private fun showAd() {
        // Maps DraraTix show events onto the mediation callback: closed, impression and opened.
        interstitialPlacement.showAd(
            doOnAdClosed = { mediationInterstitialAdCallback?.onAdClosed() },
            doOnAdDisplayError = { _, _ -> },
            doOnImpression = { mediationInterstitialAdCallback?.reportAdImpression() },
            doOnAdStarted = { mediationInterstitialAdCallback?.onAdOpened() })
    }

    companion object {
        private const val TAG = "DraraTixInterstitial"
    }
}
