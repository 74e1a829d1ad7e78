package com.unity3d.ads;

/** Stand-in for the Unity Ads SDK (an ad network, not served here): its presence only. */
public final class UnityAds
{
	public static final UnityAds INSTANCE = new UnityAds();

	private UnityAds() { }
}
