package com.draratix.android

import android.util.Log

import androidx.annotation.Keep

import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix

@Keep
object DraraTixAdapterConfiguration {
    private const val TAG = "DraraTixConfiguration"
    private var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN

    fun setHasUserConsent(hasUserConsent: Boolean?) {
        Log.d(TAG, "Consent value set to $hasUserConsent")
        // A null value maps to CONSENT_STATUS_UNKNOWN, true to CONSENT_GIVEN and false to
        // CONSENT_DECLINED. Every call is forwarded to DraraTix.
        consentStatus = hasUserConsent?.run { if (this) ConsentStatus.CONSENT_GIVEN else ConsentStatus.CONSENT_DECLINED }
                ?: ConsentStatus.CONSENT_STATUS_UNKNOWN
        DraraTix.setConsentStatus(consentStatus)
    }
}
