package com.mbridge.msdk.out;

import com.mbridge.msdk.MBridgeSDK;

/** Stand-in for Mintegral's MBridgeSDKFactory (an ad network, not served here). */
public class MBridgeSDKFactory
{
	private static final MBridgeSDK SDK = new MBridgeSDK();

	public static MBridgeSDK getMBridgeSDK() { return SDK; }
}
