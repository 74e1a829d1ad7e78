package com.mbridge.msdk;

import android.content.Context;

/** Stand-in for Mintegral's MBridgeSDK (an ad network, not served here): keeps the consent. */
public class MBridgeSDK
{
	private int consentStatus = MBridgeConstans.IS_SWITCH_OFF;

	public void setConsentStatus(Context context, int status) { consentStatus = status; }

	public boolean getConsentStatus(Context context) { return consentStatus == MBridgeConstans.IS_SWITCH_ON; }
}
