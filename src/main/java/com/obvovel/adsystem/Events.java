package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;

import org.json.JSONObject;

import java.util.Map;

/**
 * Tracks the ad events that the Video module reports with the analytics provider named.
 */
@Keep
public class Events extends Module {
	@Keep
	public Events(@NonNull Communicator communicator) {
		super(communicator, Parameters.EModule.GetName(Parameters.EModule.EVENTS));
		PostInit();
	}

	@Override
	public void Refresh(int refreshIndex, @NonNull JSONObject data) {
	}

	/**
	 * Only Adjust tracks events; the name is the event's token there. "__AdRevenue" is ad revenue
	 * instead, from the values that AdMob puts in nativeParams.
	 */
	public void SendEvent(int providerId, @NonNull String name, @NonNull Map<String, String> params, @Nullable Map<String, Object> nativeParams) {
		if (Parameters.EProviders.fromInt(providerId) != Parameters.EProviders.ADJUST) return;
		if (name.equals("__AdRevenue")) {
			AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
			adRevenue.setRevenue(((Number) nativeParams.get("revenueValueInMicros")).longValue() / 1_000_000d, (String) nativeParams.get("revenueCurrency"));
			adRevenue.setAdRevenueNetwork((String) nativeParams.get("revenueNetwork"));
			Adjust.trackAdRevenue(adRevenue);
			return;
		}
		AdjustEvent event = new AdjustEvent(name);
		for (Map.Entry<String, String> param : params.entrySet()) {
			event.addCallbackParameter(param.getKey(), param.getValue());
		}
		Adjust.trackEvent(event);
	}
}
