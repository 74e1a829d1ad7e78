package com.google.android.ump;

/** Stand-in for Google's UMP ConsentForm (a consent service, not served here). */
public interface ConsentForm
{
	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError formError);
	}
}
