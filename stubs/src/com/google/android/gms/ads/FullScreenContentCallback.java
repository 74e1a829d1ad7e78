package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback (an ad service, not served here). */
public abstract class FullScreenContentCallback
{
	public void onAdFailedToShowFullScreenContent(AdError error) { }

	public void onAdShowedFullScreenContent() { }

	public void onAdDismissedFullScreenContent() { }

	public void onAdImpression() { }
}
