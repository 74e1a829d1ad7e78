package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's UMP UserMessagingPlatform (a consent service, not served here): its form
 * shows as a log line, and the user consents.
 */
public class UserMessagingPlatform
{
	private static final String TAG = "UMPStandIn";

	public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(context); }

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		ConsentInformation info = getConsentInformation(activity);
		if(info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) showForm(info);
		listener.onConsentFormDismissed(null);
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener)
	{
		showForm(getConsentInformation(activity));
		listener.onConsentFormDismissed(null);
	}

	private static void showForm(ConsentInformation info)
	{
		Log.i(TAG, "consent form shown; the user consents");
		info.consent();
	}
}
