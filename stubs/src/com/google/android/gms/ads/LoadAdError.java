package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's LoadAdError (an ad service, not served here). */
public class LoadAdError extends AdError
{
	/** The code the real SDK gives an ad request with an invalid ad unit id. */
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	public LoadAdError(int code, String message, String domain)
	{
		super(code, message, domain);
	}
}
