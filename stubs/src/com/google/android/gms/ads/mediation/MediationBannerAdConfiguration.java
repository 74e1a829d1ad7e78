package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;

/** Stand-in for the Google Mobile Ads SDK's MediationBannerAdConfiguration (an ad service, not served here). */
public class MediationBannerAdConfiguration extends MediationAdConfiguration
{
	private final AdSize adSize;

	public MediationBannerAdConfiguration(Context context, Bundle serverParameters, int taggedForChildDirectedTreatment, AdSize adSize)
	{
		super(context, serverParameters, taggedForChildDirectedTreatment);
		this.adSize = adSize;
	}

	public AdSize getAdSize() { return adSize; }
}
