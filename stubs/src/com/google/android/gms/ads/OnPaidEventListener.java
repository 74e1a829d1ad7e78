package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's OnPaidEventListener (an ad service, not served here). */
public interface OnPaidEventListener
{
	void onPaidEvent(AdValue adValue);
}
