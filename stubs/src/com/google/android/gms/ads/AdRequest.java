package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not served here). */
public class AdRequest
{
	private AdRequest() { }

	public static class Builder
	{
		public AdRequest build() { return new AdRequest(); }
	}
}
