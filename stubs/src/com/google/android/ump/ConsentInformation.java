package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's UMP ConsentInformation (a consent service, not served here). The stand-in
 * device is where consent is required; once the form has collected it, the IAB TCF strings that
 * the real form writes to the default preferences say that the user consented to everything.
 */
public class ConsentInformation
{
	public interface ConsentStatus
	{
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError formError);
	}

	static final int GOOGLE_VENDOR = 755;
	private static final String STATUS = "UMPStandIn_ConsentStatus";
	private final SharedPreferences preferences;

	ConsentInformation(Context context)
	{
		preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
	{
		if(getConsentStatus() == ConsentStatus.UNKNOWN) preferences.edit().putInt(STATUS, ConsentStatus.REQUIRED).apply();
		new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
	}

	public int getConsentStatus() { return preferences.getInt(STATUS, ConsentStatus.UNKNOWN); }

	public boolean canRequestAds()
	{
		int status = getConsentStatus();
		return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
	}

	public void reset()
	{
		preferences.edit().remove(STATUS).remove("IABTCF_PurposeConsents").remove("IABTCF_VendorConsents").apply();
	}

	/** What the form does when the user accepts. */
	void consent()
	{
		preferences.edit().putInt(STATUS, ConsentStatus.OBTAINED)
				.putString("IABTCF_PurposeConsents", "1111111111")
				.putString("IABTCF_VendorConsents", "1".repeat(GOOGLE_VENDOR))
				.apply();
	}
}
