package com.inmobi.sdk;

/** Stand-in for the InMobi SDK (an ad network, not served here): the names of its consent keys. */
public final class InMobiSdk
{
	public static final InMobiSdk INSTANCE = new InMobiSdk();
	public static final String IM_GDPR_CONSENT_GDPR_APPLIES = "gdpr";
	public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

	private InMobiSdk() { }
}
