package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for the Google Mobile Ads SDK's AdapterResponseInfo (an ad service, not served here): the stand-in's own network served the ad. */
public final class AdapterResponseInfo
{
	private final Bundle credentials = new Bundle();

	AdapterResponseInfo(String adUnitId)
	{
		credentials.putString("ad_unit_id", adUnitId);
	}

	public AdError getAdError() { return null; }

	public Bundle getCredentials() { return credentials; }

	public String getAdSourceName() { return "AdMob Network"; }

	public String getAdSourceId() { return "5450213213286189855"; }
}
