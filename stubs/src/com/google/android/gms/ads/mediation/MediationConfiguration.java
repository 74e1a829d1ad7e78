package com.google.android.gms.ads.mediation;

/** Stand-in for the Google Mobile Ads SDK's MediationConfiguration (an ad service, not served here). */
public class MediationConfiguration
{
}
