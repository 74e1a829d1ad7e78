package com.vungle.ads;

/** Stand-in for Vungle's VunglePrivacySettings (an ad network, not served here): keeps the consent. */
public final class VunglePrivacySettings
{
	public static final VunglePrivacySettings INSTANCE = new VunglePrivacySettings();
	private static String gdprStatus = "unknown";

	private VunglePrivacySettings() { }

	public static void setGDPRStatus(boolean optIn, String consentMessageVersion) { gdprStatus = optIn ? "opted_in" : "opted_out"; }

	public static String getGDPRStatus() { return gdprStatus; }
}
