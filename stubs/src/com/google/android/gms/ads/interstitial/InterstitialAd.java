package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Stand-in for the Google Mobile Ads SDK's InterstitialAd (an ad service, not served here). */
public class InterstitialAd extends StandInFullScreenAd
{
	private InterstitialAd(String adUnitId) { super(adUnitId); }

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
	{
		load(adUnitId, callback, InterstitialAd::new);
	}

	public void show(Activity activity) { present(null); }
}
