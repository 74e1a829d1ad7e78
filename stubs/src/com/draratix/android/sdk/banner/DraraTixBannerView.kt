// Stand-in for the DraraTix SDK (an ad network, not served here): a banner that always loads and
// shows as a plain blue strip of its size.
package com.draratix.android.sdk.banner

import android.content.Context
import android.graphics.Color
import android.view.View
import com.draratix.android.sdk.core.DraraTix

sealed class DraraTixBannerSize(val width: Int, val height: Int) {
    class DraraTixAdSizeCustom(width: Int, height: Int) : DraraTixBannerSize(width, height)
}

interface DraraTixBannerListener {
    fun onAdImpression(view: DraraTixBannerView)
    fun onAdClicked(view: DraraTixBannerView)
}

class DraraTixBannerView(context: Context, val placementName: String, val draraTixBannerSize: DraraTixBannerSize) : View(context) {
    private var listener: DraraTixBannerListener? = null
    private var isDestroyed = false

    fun setListener(listener: DraraTixBannerListener?) {
        this.listener = listener
    }

    fun loadAd(onLoaded: (Boolean) -> Unit) {
        DraraTix.main.post {
            setBackgroundColor(Color.rgb(0x15, 0x65, 0xc0))
            onLoaded(!isDestroyed)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onAdImpression(this)
    }

    override fun performClick(): Boolean {
        listener?.onAdClicked(this)
        return super.performClick()
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dp = resources.displayMetrics.density
        setMeasuredDimension((draraTixBannerSize.width * dp).toInt(), (draraTixBannerSize.height * dp).toInt())
    }
}
