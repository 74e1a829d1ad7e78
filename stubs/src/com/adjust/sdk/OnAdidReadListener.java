package com.adjust.sdk;

/** Stand-in for the Adjust SDK 5's OnAdidReadListener (an attribution service, not served here). */
public interface OnAdidReadListener
{
	void onAdidRead(String adid);
}
