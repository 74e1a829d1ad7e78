package com.mbridge.msdk;

/** Stand-in for Mintegral's MBridgeConstans (an ad network, not served here). */
public class MBridgeConstans
{
	public static final int IS_SWITCH_OFF = 0;
	public static final int IS_SWITCH_ON = 1;
}
