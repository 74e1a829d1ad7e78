package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK's ServerSideVerificationOptions (an ad service, not served here). */
public class ServerSideVerificationOptions
{
	final String userId;

	private ServerSideVerificationOptions(String userId) { this.userId = userId; }

	public static class Builder
	{
		private String userId;

		public Builder setUserId(String userId) { this.userId = userId; return this; }

		public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId); }
	}
}
