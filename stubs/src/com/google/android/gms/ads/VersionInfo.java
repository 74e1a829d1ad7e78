package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's VersionInfo (an ad service, not served here). */
public class VersionInfo
{
	private final int major;
	private final int minor;
	private final int micro;

	public VersionInfo(int major, int minor, int micro)
	{
		this.major = major;
		this.minor = minor;
		this.micro = micro;
	}

	@Override
	public String toString() { return major + "." + minor + "." + micro; }
}
