package com.moloco.sdk.publisher.privacy;

/** Stand-in for Moloco's MolocoPrivacy (an ad network, not served here): keeps the privacy settings. */
public final class MolocoPrivacy
{
	public static final MolocoPrivacy INSTANCE = new MolocoPrivacy();
	private static PrivacySettings privacySettings = new PrivacySettings(null, null, null);

	private MolocoPrivacy() { }

	public static void setPrivacy(PrivacySettings settings) { privacySettings = settings; }

	public PrivacySettings getPrivacySettings() { return privacySettings; }

	public static final class PrivacySettings
	{
		private final Boolean isUserConsent;

		/**
		 * This stub ignores the age-restricted and do-not-sell arguments, unlike Moloco's
		 * PrivacySettings, which keeps all three.
		 */
		public PrivacySettings(Boolean isUserConsent, Boolean isAgeRestrictedUser, Boolean isDoNotSell)
		{
			this.isUserConsent = isUserConsent;
		}

		public boolean isUserConsent() { return Boolean.TRUE.equals(isUserConsent); }
	}
}
