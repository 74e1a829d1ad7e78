package com.google.android.gms.ads.mediation;

import android.content.Context;

/** Stand-in for the Google Mobile Ads SDK's MediationInterstitialAd (an ad service, not served here). */
public interface MediationInterstitialAd
{
	void showAd(Context context);
}
