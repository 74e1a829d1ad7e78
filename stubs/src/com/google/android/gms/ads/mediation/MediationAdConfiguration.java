package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the Google Mobile Ads SDK's MediationAdConfiguration (an ad service, not served here): what the SDK hands an adapter's load. */
public class MediationAdConfiguration
{
	private final Context context;
	private final Bundle serverParameters;
	private final int taggedForChildDirectedTreatment;

	public MediationAdConfiguration(Context context, Bundle serverParameters, int taggedForChildDirectedTreatment)
	{
		this.context = context;
		this.serverParameters = serverParameters;
		this.taggedForChildDirectedTreatment = taggedForChildDirectedTreatment;
	}

	public Context getContext() { return context; }

	public Bundle getServerParameters() { return serverParameters; }

	public int taggedForChildDirectedTreatment() { return taggedForChildDirectedTreatment; }
}
