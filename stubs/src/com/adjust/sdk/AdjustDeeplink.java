package com.adjust.sdk;

import android.net.Uri;

/** Stand-in for the Adjust SDK 5's AdjustDeeplink (an attribution service, not served here). */
public class AdjustDeeplink
{
	final Uri url;

	public AdjustDeeplink(Uri url) { this.url = url; }
}
