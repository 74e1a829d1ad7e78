package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;

/** Stand-in for the Google Mobile Ads SDK's MediationRewardedAdCallback (an ad service, not served here). */
public interface MediationRewardedAdCallback
{
	void onAdOpened();

	void onAdClosed();

	void reportAdImpression();

	void onAdFailedToShow(AdError error);

	void onVideoStart();

	void onVideoComplete();

	void onUserEarnedReward(RewardItem reward);
}
