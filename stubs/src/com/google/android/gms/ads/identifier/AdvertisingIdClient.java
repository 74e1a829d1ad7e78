package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (needs Play services on a device): one
 * advertising id for the stand-in device, made on first use.
 */
public class AdvertisingIdClient
{
	private static Info info;

	public static synchronized Info getAdvertisingIdInfo(Context context)
	{
		if(info == null) info = new Info(UUID.randomUUID().toString());
		return info;
	}

	public static final class Info
	{
		private final String id;

		Info(String id) { this.id = id; }

		public String getId() { return id; }
	}
}
