package com.facebook;

/** Stand-in for the Facebook SDK's FacebookSdk object (not served here): only its version. */
public final class FacebookSdk
{
	public static final FacebookSdk INSTANCE = new FacebookSdk();

	private FacebookSdk() { }

	public static String getSdkVersion() { return "stand-in"; }
}
