package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** Stand-in for the Google Mobile Ads SDK's MediationAdLoadCallback (an ad service, not served here). */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT>
{
	MediationAdCallbackT onSuccess(MediationAdT ad);

	void onFailure(AdError error);
}
