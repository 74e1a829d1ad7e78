// Stand-in for the DraraTix SDK (an ad network, not served here): it initializes for any
// distributor id, and its placements always have an ad to show.
package com.draratix.android.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement

object DraraTix {
    internal const val TAG = "DraraTixStandIn"
    internal val main = Handler(Looper.getMainLooper())
    private var state = DraraTixState.NOT_INITIALIZED
    private val placements = mutableMapOf<String, Placement>()

    fun setConsentStatus(consentStatus: ConsentStatus) {
        Log.i(TAG, "consent $consentStatus")
    }

    fun setAgeRestrictedUser(ageRestricted: Boolean) {
        Log.i(TAG, "age restricted $ageRestricted")
    }

    fun setMediationProvider(mediator: String?, mediatorSdkVersion: String?, adapterVersion: String?) {
        Log.i(TAG, "mediated by $mediator $adapterVersion")
    }

    fun getInitializationState(): DraraTixState = state

    fun initialize(context: Context, distributorId: String, listener: DraraTixIf.DraraTixInitializationListener) {
        state = DraraTixState.INITIALIZING
        main.post {
            state = if (distributorId.isEmpty()) DraraTixState.INITIALIZATION_FAILED else DraraTixState.INITIALIZATION_COMPLETE
            listener.onInitialized(InitResult(state == DraraTixState.INITIALIZATION_COMPLETE))
        }
    }

    fun getPlacement(placementName: String): Placement = placements.getOrPut(placementName) { Placement(placementName) }
}
