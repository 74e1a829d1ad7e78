package com.obvovel.adsystem;

/**
 * The ad system library's version, sent to the server as clientVersion.
 */
public class Version {
	private static final String VERSION = "1.0.0";

	public static String GetVersion() {
		return VERSION;
	}
}
