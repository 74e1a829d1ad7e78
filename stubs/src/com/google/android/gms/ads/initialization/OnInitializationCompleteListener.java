package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (an ad service, not served here). */
public interface OnInitializationCompleteListener
{
	void onInitializationComplete(InitializationStatus status);
}
