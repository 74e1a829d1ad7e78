package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

/** Stand-in for the InMobi adapter's InMobiConsent (an ad network, not served here): keeps the consent. */
public class InMobiConsent
{
	private static JSONObject consentObj = null;

	public static void updateGDPRConsent(JSONObject consent) { consentObj = consent; }

	static JSONObject getConsentObj() { return consentObj; }
}
