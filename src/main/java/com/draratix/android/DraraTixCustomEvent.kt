package com.draratix.android

import android.content.Context

import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationConfiguration

/**
 * The DraraTixCustomEvent class is used as the DraraTix implementation of the Custom Event framework.
 * This class should be extended to support the DraraTix Interstitial and Banner ads formats.
 */
open class DraraTixCustomEvent: Adapter() {

    /**
     * Reports success at once. The SDK is initialized on each ad load through DraraTixInitController
     * instead.
     */
    override fun initialize(context: Context, initializationCompleteCallback: InitializationCompleteCallback, mediationConfiguration: List<MediationConfiguration>) {
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun getVersionInfo(): VersionInfo = VersionInfo(0, 0, 566)

    override fun getSDKVersionInfo(): VersionInfo {
        // "6.4.6" gives major 6, minor 4, micro 6. A string with fewer than three parts would
        // throw on indexing.
        val versions = "6.4.6".split(".")
        return VersionInfo(versions[0].toInt(), versions[1].toInt(), versions[2].toInt())
    }
}
