package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdListener (an ad service, not served here). */
public abstract class AdListener
{
	public void onAdLoaded() { }

	public void onAdFailedToLoad(LoadAdError error) { }

	public void onAdOpened() { }

	public void onAdClosed() { }
}
