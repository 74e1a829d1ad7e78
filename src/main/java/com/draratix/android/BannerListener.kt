/*
 * Only impressions and clicks are relayed here, each as the matching report call on the mediation
 * callback given at construction; the banner view passed in is not used.
 */
package com.draratix.android

import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.draratix.android.sdk.banner.DraraTixBannerListener
import com.draratix.android.sdk.banner.DraraTixBannerView

/**
 * Forwards a DraraTix banner's events to AdMob's callback for it.
 */
class BannerListener(private val mediationBannerAdCallback: MediationBannerAdCallback) : DraraTixBannerListener {
    override fun onAdImpression(view: DraraTixBannerView) {
        mediationBannerAdCallback.reportAdImpression()
    }

    override fun onAdClicked(view: DraraTixBannerView) {
        mediationBannerAdCallback.reportAdClicked()
    }
}
