package com.google.android.gms.ads.mediation;

/** Stand-in for the Google Mobile Ads SDK's MediationBannerAdCallback (an ad service, not served here). */
public interface MediationBannerAdCallback
{
	void reportAdImpression();

	void reportAdClicked();
}
