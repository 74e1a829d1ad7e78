package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** Stand-in for the Google Mobile Ads SDK's MediationInterstitialAdCallback (an ad service, not served here). */
public interface MediationInterstitialAdCallback
{
	void onAdOpened();

	void onAdClosed();

	void reportAdImpression();

	void onAdFailedToShow(AdError error);
}
