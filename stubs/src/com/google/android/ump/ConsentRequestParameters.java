package com.google.android.ump;

/** Stand-in for Google's UMP ConsentRequestParameters (a consent service, not served here). */
public class ConsentRequestParameters
{
	private ConsentRequestParameters() { }

	public static class Builder
	{
		public Builder setTagForUnderAgeOfConsent(boolean underAge) { return this; }

		public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
	}
}
