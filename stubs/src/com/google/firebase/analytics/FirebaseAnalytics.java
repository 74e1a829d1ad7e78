package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (an analytics service, not served here): keeps and logs the
 * consent it is given.
 */
public class FirebaseAnalytics
{
	public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

	public enum ConsentStatus { GRANTED, DENIED }

	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
	private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

	public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

	public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings)
	{
		consent.putAll(consentSettings);
		Log.i("FirebaseAnalyticsStandIn", "setConsent " + consent);
	}
}
