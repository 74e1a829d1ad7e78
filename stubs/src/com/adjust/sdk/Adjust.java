package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Adjust SDK 5 (an attribution service, not served here): logs the deep links,
 * events and ad revenue it is given under the tag "AdjustStandIn", and answers for one stand-in
 * device that installed the app organically. Its listeners are called on the main thread, as the SDK's are.
 */
public class Adjust
{
	static final String TAG = "AdjustStandIn";
	private static final String ADID = UUID.randomUUID().toString().replace("-", "");
	private static final Handler main = new Handler(Looper.getMainLooper());

	public static void getAdid(OnAdidReadListener listener)
	{
		main.post(() -> listener.onAdidRead(ADID));
	}

	public static void getAttribution(OnAttributionReadListener listener)
	{
		AdjustAttribution attribution = new AdjustAttribution();
		attribution.trackerName = "Organic";
		attribution.network = "Organic";
		main.post(() -> listener.onAttributionRead(attribution));
	}

	public static void processDeeplink(AdjustDeeplink deeplink, Context context)
	{
		Log.i(TAG, "processDeeplink " + deeplink.url);
	}

	public static void trackEvent(AdjustEvent event)
	{
		Log.i(TAG, "trackEvent " + event.eventToken + " " + event.callbackParameters);
	}

	public static void trackAdRevenue(AdjustAdRevenue adRevenue)
	{
		Log.i(TAG, "trackAdRevenue " + adRevenue.source + " " + adRevenue.revenue + " " + adRevenue.currency + " " + adRevenue.adRevenueNetwork);
	}
}
