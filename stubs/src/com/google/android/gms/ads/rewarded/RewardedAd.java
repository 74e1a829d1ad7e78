package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

import org.json.JSONObject;

/**
 * Stand-in for the Google Mobile Ads SDK's RewardedAd (an ad service, not served here). Each ad
 * unit earns the reward that rewards.json beside it configures, or one "Reward" when it has none.
 */
public class RewardedAd extends StandInFullScreenAd
{
	private final RewardItem reward;

	private RewardedAd(String adUnitId)
	{
		super(adUnitId);
		JSONObject configured = configured(RewardedAd.class, "rewards.json", adUnitId);
		final String type = configured == null ? "Reward" : configured.optString("type");
		final int amount = configured == null ? 1 : configured.optInt("amount");
		reward = new RewardItem() {
			@Override public String getType() { return type; }
			@Override public int getAmount() { return amount; }
		};
	}

	public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback)
	{
		load(adUnitId, callback, RewardedAd::new);
	}

	public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { }

	public RewardItem getRewardItem() { return reward; }

	public void show(Activity activity, OnUserEarnedRewardListener listener)
	{
		present(() -> listener.onUserEarnedReward(reward));
	}
}
