package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Adjust SDK 5 (an attribution service, not served here): logs the deep links
 * and events it is given under the tag "AdjustStandIn".
 */
public class Adjust
{
	static final String TAG = "AdjustStandIn";

	public static void processDeeplink(AdjustDeeplink deeplink, Context context)
	{
		Log.i(TAG, "processDeeplink " + deeplink.url);
	}

	public static void trackEvent(AdjustEvent event)
	{
		Log.i(TAG, "trackEvent " + event.eventToken + " " + event.callbackParameters);
	}
}
