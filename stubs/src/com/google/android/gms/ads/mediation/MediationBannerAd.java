package com.google.android.gms.ads.mediation;

import android.view.View;

/** Stand-in for the Google Mobile Ads SDK's MediationBannerAd (an ad service, not served here). */
public interface MediationBannerAd
{
	View getView();
}
