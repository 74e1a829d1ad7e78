package com.applovin.sdk;

/** Stand-in for the AppLovin SDK (an ad network, not served here): only its version. */
public class AppLovinSdk
{
	public static final String VERSION = "stand-in";
}
