package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Stand-in for the Google Mobile Ads SDK's ResponseInfo (an ad service, not served here): one response, served by AdMob itself. */
public final class ResponseInfo
{
	private final String responseId = UUID.randomUUID().toString();
	private final AdapterResponseInfo loaded;

	public ResponseInfo(String adUnitId)
	{
		loaded = new AdapterResponseInfo(adUnitId);
	}

	public String getResponseId() { return responseId; }

	public String getMediationAdapterClassName() { return "com.google.ads.mediation.admob.AdMobAdapter"; }

	public List<AdapterResponseInfo> getAdapterResponses() { return Collections.singletonList(loaded); }

	public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }
}
