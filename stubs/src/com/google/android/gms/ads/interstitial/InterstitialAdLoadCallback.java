package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for the Google Mobile Ads SDK's InterstitialAdLoadCallback (an ad service, not served here). */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd>
{
}
