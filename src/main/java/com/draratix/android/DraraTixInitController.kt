/*
 * Keeps one process-wide record of DraraTix SDK initialization and passes its single result to
 * every ad request waiting on it. Each request wraps its success and failure lambdas in a
 * listener. Depending on the SDK's state, that listener is answered at once or queued until
 * onInitialized runs. onInitialized records whether initialization failed and drains the queue.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.core.DraraTixState
import com.draratix.android.sdk.core.InitResult

object DraraTixInitController : DraraTixIf.DraraTixInitializationListener {
    private val initListeners = mutableListOf<InitializationListener>()
    /**
     * Set from the last SDK result; once true, every later request fails without contacting the
     * SDK.
     */
    private var hasFailedInitialization: Boolean = false
    /**
     * Fixed by the first request and never reset, so a later request naming another ID is refused.
     */
    private var distributorID: String? = null

    fun initializeSDKWithDistributorId(context: Context, distributorID: String, ageRestrictedUser: Boolean, onSuccessfulInitialization: () -> Unit, onFailedInitialization: () -> Unit) {
        DraraTix.setAgeRestrictedUser(ageRestrictedUser)
        val initializationListener = object : InitializationListener {
            override fun onInitialized(success: Boolean) {
                if (success) {
                    onSuccessfulInitialization()
                } else {
                    onFailedInitialization()
                }
            }
        }
        if (this.distributorID == null) {
            this.distributorID = distributorID
        }
        if (this.distributorID != distributorID) {
            Log.d("DraraTix", "DraraTix already initialized with another distributor ID")
            initializationListener.onInitialized(false)
            return
        }
        if (hasFailedInitialization) {
            Log.d("DraraTix", "Initialization failed previously. Ignoring request.")
            initializationListener.onInitialized(false)
            return
        }
        when (DraraTix.getInitializationState()) {
            DraraTixState.NOT_INITIALIZED -> {
                Log.d("DraraTix", "Initializing SDK with Distributor Id: $distributorID")
                // Queued before initialize is called so that the listener is already present even
                // if the SDK answers synchronously.
                initListeners.add(initializationListener)
                DraraTix.setMediationProvider("admob", "", "6.4.6.0")
                DraraTix.initialize(context, distributorID, this)
            }
            DraraTixState.INITIALIZING -> {
                Log.d("DraraTix", "Initialization already in progress.  Waiting for init response")
                initListeners.add(initializationListener)
            }
            DraraTixState.INITIALIZATION_COMPLETE -> initializationListener.onInitialized(true)
            DraraTixState.INITIALIZATION_FAILED -> {
                Log.d("DraraTix", "Initialization failed previously.  Ignoring request.")
                initializationListener.onInitialized(false)
            }
            else -> {

            }
        }
    }

    override fun onInitialized(result: InitResult) {
        hasFailedInitialization = !result.isSuccess
        for (listener in initListeners) {
            listener.onInitialized(result.isSuccess)
        }
        // Cleared after notifying so that each queued listener is answered once; requests arriving
        // later see INITIALIZATION_COMPLETE or the failure flag instead.
        initListeners.clear()
    }
}
