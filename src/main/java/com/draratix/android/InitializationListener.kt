package com.draratix.android

/**
 * Told once whether the DraraTix SDK initialized, by DraraTixInitController.
 */
interface InitializationListener {
    fun onInitialized(success: Boolean)
}
