package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the stand-in for the Google Mobile Ads SDK (an ad service, not served here): what its
 * full-screen ads share. Loading succeeds for any non-empty ad unit id; showing calls the callbacks
 * in the SDK's documented order: shown, impression, then the reward if any, then dismissed.
 */
public abstract class StandInFullScreenAd
{
	private static final Handler main = new Handler(Looper.getMainLooper());

	private final ResponseInfo responseInfo;
	private FullScreenContentCallback callback;
	private boolean shown = false;

	protected StandInFullScreenAd(String adUnitId)
	{
		responseInfo = new ResponseInfo(adUnitId);
	}

	/** Calls back like the SDK's load: on the main thread, with the ad or a failure. */
	protected static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, java.util.function.Function<String, AdT> ad)
	{
		main.post(() -> {
			if(adUnitId == null || adUnitId.isEmpty())
				callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID", AdError.DOMAIN));
			else
				callback.onAdLoaded(ad.apply(adUnitId));
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

	public void setOnPaidEventListener(OnPaidEventListener listener) { }

	public ResponseInfo getResponseInfo() { return responseInfo; }

	/** An ad shows once; a second show fails. */
	protected void present(Runnable reward)
	{
		final FullScreenContentCallback c = callback;
		if(shown){
			main.post(() -> { if(c != null) c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown", AdError.DOMAIN)); });
			return;
		}
		shown = true;
		main.post(() -> {
			if(c != null) c.onAdShowedFullScreenContent();
			if(c != null) c.onAdImpression();
			if(reward != null) reward.run();
			if(c != null) c.onAdDismissedFullScreenContent();
		});
	}
}
