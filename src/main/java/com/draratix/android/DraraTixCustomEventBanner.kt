/*
 * Loads a banner ad for mediation by checking the context and server parameters, then initializing
 * the SDK through DraraTixInitController with the distributor ID and the child-directed flag. Only
 * after initialization succeeds is a DraraTixBannerView built and loaded, and the load result
 * either goes to onSuccess or is reported as a failure, after which the view is destroyed. On
 * success the class registers itself as the view's attach-state listener and starts a main-scope
 * job running adLoadedAction. That job is cancelled when the mediation SDK asks for the view or
 * when the view detaches, and detaching also destroys the view.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import android.view.View

import androidx.annotation.Keep

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.draratix.android.sdk.banner.DraraTixBannerSize
import com.draratix.android.sdk.banner.DraraTixBannerView

import java.lang.ref.WeakReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The DraraTixCustomEventBanner class is used as the DraraTix implementation of the Custom Event framework.
 * This class will be used to show Banner ads.
 */
@Keep
class DraraTixCustomEventBanner: DraraTixCustomEvent(), View.OnAttachStateChangeListener {

    private var contextWeakReference: WeakReference<Context>? = null
    private var placementName = ""
    /**
     * Set only in onAdLoaded, and cancelled and cleared by the view getter or by a detach,
     * whichever comes first; internal, so other code in the module can read it.
     */
    internal var attachJob: Job? = null

    override fun loadBannerAd(mediationAdConfiguration: MediationBannerAdConfiguration, mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        Log.d(TAG, "Banner Ad requested for ${hashCode()}")
        val context = mediationAdConfiguration.context
        // Each early failure returns before any field is written, so the fields keep whatever an
        // earlier load on this instance stored.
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

        val size = mediationAdConfiguration.adSize
        contextWeakReference = WeakReference(context)
        // An empty string is passed here, where the interstitial passes "Interstitial"; this field
        // must be set before initialization starts, because both load outcomes read it.
        placementName = params.getPlacementName("")
        // The child-directed flag is true only when taggedForChildDirectedTreatment() returns 1;
        // the success lambda captures this request's context and requested size.
        DraraTixInitController.initializeSDKWithDistributorId(
            context, distributorId, mediationAdConfiguration.taggedForChildDirectedTreatment() == 1,
            { initializationSuccessful(context, size, mediationAdLoadCallback) },
            { initializationFailed(mediationAdLoadCallback) }
        )
    }

    private fun initializationSuccessful(context: Context, size: AdSize, mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        // The view is created only once initialization has succeeded, with its size taken from the
        // requested AdSize.
        val draraTixBannerView = DraraTixBannerView(context, placementName = placementName, draraTixBannerSize = size.draraTixAdSize)
        draraTixBannerView.loadAd { isAdAvailable ->
            if (isAdAvailable) {
                onAdLoaded(draraTixBannerView, mediationAdLoadCallback)
            } else {
                onAdFailedToLoad(draraTixBannerView, mediationAdLoadCallback)
            }
        }
    }

    private fun initializationFailed(mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        mediationAdLoadCallback.onFailure(3, "Initialization Failed")
    }

    private fun onAdLoaded(draraTixBannerView: DraraTixBannerView, mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        // Registered before the view is handed to mediation, so a later detach from the window
        // cancels the job and destroys the view.
        draraTixBannerView.addOnAttachStateChangeListener(this)
        Log.d(TAG, "onAdLoaded")
        // adLoadedAction runs on the main dispatcher; the Job is kept so that the view getter or a
        // detach can cancel it.
        attachJob = MainScope().launch { draraTixBannerView.adLoadedAction(this@DraraTixCustomEventBanner) }
        // The lambda is the MediationBannerAd view getter; each call cancels any pending attachJob
        // and returns this same view instance.
        val mediationBannerAdCallback = mediationAdLoadCallback.onSuccess(MediationBannerAd {
            Log.d(TAG, "Banner View Requested")
            attachJob?.cancel()
            attachJob = null
            draraTixBannerView
        })
        // The listener can only be set after onSuccess, because it needs the callback that
        // onSuccess returns.
        draraTixBannerView.setListener(generateBannerListener(mediationBannerAdCallback))
    }

    private fun onAdFailedToLoad(draraTixBannerView: DraraTixBannerView, mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>) {
        Log.e(TAG, "onAdFailedToLoad")
        mediationAdLoadCallback.onFailure(3, "Ad not available for placement $placementName")
        // The failure is reported first, then the unused view is destroyed; this view was never
        // given the attach listener.
        draraTixBannerView.destroy()
    }

    private fun generateBannerListener(mediationBannerAdCallback: MediationBannerAdCallback) = BannerListener(mediationBannerAdCallback)

    /**
     * Passes the requested width and height through as a custom DraraTix size.
     */
    private val AdSize.draraTixAdSize get() = DraraTixBannerSize.DraraTixAdSizeCustom(width, height)

    override fun onViewAttachedToWindow(v: View) { Log.d(TAG, "Banner attached to window") }

    override fun onViewDetachedFromWindow(v: View) {
        Log.d(TAG, "Banner detached from window ${hashCode()}")
        // Detaching ends this banner's life: any pending job is cancelled and the view is
        // destroyed, with the cast relying on onAdLoaded being the only place that registers this
        // listener.
        attachJob?.cancel()
        attachJob = null
        (v as DraraTixBannerView).destroy()
    }

    companion object {
        private const val TAG = "DraraTixBanner"
    }
}
