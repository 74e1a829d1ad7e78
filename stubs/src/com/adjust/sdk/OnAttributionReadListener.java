package com.adjust.sdk;

/** Stand-in for the Adjust SDK 5's OnAttributionReadListener (an attribution service, not served here). */
public interface OnAttributionReadListener
{
	void onAttributionRead(AdjustAttribution attribution);
}
