package com.fyber.inneractive.sdk.external;

import android.util.Log;

/** Stand-in for DT Exchange's InneractiveAdManager (an ad network, not served here): logs the consent. */
public class InneractiveAdManager
{
	public static void setGdprConsent(boolean consent) { Log.i("DTExchangeStandIn", "gdpr consent " + consent); }
}
