package com.google.android.gms.ads.mediation;

/** Stand-in for the Google Mobile Ads SDK's InitializationCompleteCallback (an ad service, not served here). */
public interface InitializationCompleteCallback
{
	void onInitializationSucceeded();
}
