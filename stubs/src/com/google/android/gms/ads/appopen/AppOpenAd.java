package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Stand-in for the Google Mobile Ads SDK's AppOpenAd (an ad service, not served here). */
public class AppOpenAd extends StandInFullScreenAd
{
	public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd>
	{
	}

	private AppOpenAd(String adUnitId) { super(adUnitId); }

	public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback)
	{
		load(adUnitId, callback, AppOpenAd::new);
	}

	public void show(Activity activity) { present(null); }
}
