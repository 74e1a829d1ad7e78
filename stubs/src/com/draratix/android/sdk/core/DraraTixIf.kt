// Stand-in for the DraraTix SDK (an ad network, not served here): its initialization listener.
package com.draratix.android.sdk.core

interface DraraTixIf {
    interface DraraTixInitializationListener {
        fun onInitialized(result: InitResult)
    }
}

enum class DraraTixState { NOT_INITIALIZED, INITIALIZING, INITIALIZATION_COMPLETE, INITIALIZATION_FAILED }

class InitResult(val isSuccess: Boolean)
