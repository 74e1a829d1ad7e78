package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for the Google Mobile Ads SDK (an ad service, not served here): what its
 * full-screen ads share. Loading succeeds for any non-empty ad unit id; showing calls the callbacks
 * in the SDK's documented order: shown, impression, the paid event, then the reward if any, then
 * dismissed. The paid event carries the value that values.json beside it configures for the ad
 * unit; a unit with none configured earns nothing and gets no paid event.
 */
public abstract class StandInFullScreenAd
{
	private static final Handler main = new Handler(Looper.getMainLooper());

	private final ResponseInfo responseInfo;
	private final AdValue value;
	private FullScreenContentCallback callback;
	private OnPaidEventListener paidListener;
	private boolean shown = false;

	protected StandInFullScreenAd(String adUnitId)
	{
		responseInfo = new ResponseInfo(adUnitId);
		value = configuredValue(adUnitId);
	}

	/** Calls back like the SDK's load: on the main thread, with the ad or a failure. */
	protected static <AdT> void load(String adUnitId, AdLoadCallback<AdT> callback, java.util.function.Function<String, AdT> ad)
	{
		main.post(() -> {
			if(adUnitId == null || adUnitId.isEmpty())
				callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID", AdError.DOMAIN));
			else
				callback.onAdLoaded(ad.apply(adUnitId));
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

	public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }

	public ResponseInfo getResponseInfo() { return responseInfo; }

	/** An ad shows once; a second show fails. */
	protected void present(Runnable reward)
	{
		final FullScreenContentCallback c = callback;
		final OnPaidEventListener paid = paidListener;
		if(shown){
			main.post(() -> { if(c != null) c.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown", AdError.DOMAIN)); });
			return;
		}
		shown = true;
		main.post(() -> {
			if(c != null) c.onAdShowedFullScreenContent();
			if(c != null) c.onAdImpression();
			if(paid != null && value != null) paid.onPaidEvent(value);
			if(reward != null) reward.run();
			if(c != null) c.onAdDismissedFullScreenContent();
		});
	}

	private static AdValue configuredValue(String adUnitId)
	{
		JSONObject configured = configured(StandInFullScreenAd.class, "values.json", adUnitId);
		try {
			return configured == null ? null : new AdValue(configured.getInt("precision"), configured.getString("currency"), configured.getLong("micros"));
		} catch (JSONException e) {
			return null;
		}
	}

	/** What the JSON file beside the owner class configures for the ad unit, or null. */
	protected static JSONObject configured(Class<?> owner, String file, String adUnitId)
	{
		try(InputStream in = owner.getResourceAsStream(file)){
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(adUnitId);
		} catch (Exception e) {
			return null;
		}
	}
}
