// Stand-in for the DraraTix SDK (an ad network, not served here): a placement loads an ad, and
// showing it reports started, impression, the reward configured in rewards.json beside it (none
// for a placement it does not name), then closed.
package com.draratix.android.sdk.placement

import com.draratix.android.sdk.core.DraraTix
import org.json.JSONObject

enum class DraraTixError { NO_AD_AVAILABLE }

interface DraraTixPlacementExpiryListener {
    fun onAdExpired(placement: Placement)
}

class Placement internal constructor(val name: String) {
    var isAdAvailable = false
        private set
    private var expiryListener: DraraTixPlacementExpiryListener? = null

    fun setPlacementExpiryListener(listener: DraraTixPlacementExpiryListener) {
        expiryListener = listener
    }

    fun loadAd(onLoaded: (Boolean) -> Unit) {
        DraraTix.main.post {
            isAdAvailable = true
            onLoaded(true)
        }
    }

    fun showAd(
        doOnAdClosed: (Placement) -> Unit,
        doOnAdDisplayError: (Placement, DraraTixError) -> Unit,
        doOnImpression: (Placement) -> Unit,
        doOnAdStarted: (Placement) -> Unit,
        doOnAdRewarded: (Placement, String, Int) -> Unit = { _, _, _ -> }
    ) {
        if (!isAdAvailable) {
            DraraTix.main.post { doOnAdDisplayError(this, DraraTixError.NO_AD_AVAILABLE) }
            return
        }
        isAdAvailable = false
        DraraTix.main.post {
            doOnAdStarted(this)
            doOnImpression(this)
            reward()?.let { doOnAdRewarded(this, it.getString("name"), it.getInt("amount")) }
            doOnAdClosed(this)
        }
    }

    private fun reward(): JSONObject? {
        val text = Placement::class.java.getResourceAsStream("rewards.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
        return text?.let { JSONObject(it).optJSONObject(name) }
    }
}
