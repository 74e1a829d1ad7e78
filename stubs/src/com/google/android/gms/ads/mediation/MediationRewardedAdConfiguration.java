package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the Google Mobile Ads SDK's MediationRewardedAdConfiguration (an ad service, not served here). */
public class MediationRewardedAdConfiguration extends MediationAdConfiguration
{
	public MediationRewardedAdConfiguration(Context context, Bundle serverParameters, int taggedForChildDirectedTreatment)
	{
		super(context, serverParameters, taggedForChildDirectedTreatment);
	}
}
