package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VersionInfo;

import java.util.List;

/** Stand-in for the Google Mobile Ads SDK's mediation Adapter (an ad service, not served here): a format an adapter does not serve fails to load. */
public abstract class Adapter
{
	public abstract void initialize(Context context, InitializationCompleteCallback callback, List<MediationConfiguration> configurations);

	public abstract VersionInfo getVersionInfo();

	public abstract VersionInfo getSDKVersionInfo();

	public void loadBannerAd(MediationBannerAdConfiguration configuration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback)
	{
		callback.onFailure(new AdError(7, getClass().getSimpleName() + " does not support banner ads.", AdError.DOMAIN));
	}

	public void loadInterstitialAd(MediationInterstitialAdConfiguration configuration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback)
	{
		callback.onFailure(new AdError(7, getClass().getSimpleName() + " does not support interstitial ads.", AdError.DOMAIN));
	}

	public void loadRewardedAd(MediationRewardedAdConfiguration configuration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback)
	{
		callback.onFailure(new AdError(7, getClass().getSimpleName() + " does not support rewarded ads.", AdError.DOMAIN));
	}
}
