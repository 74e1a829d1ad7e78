package com.google.android.gms.appset;

/** Stand-in for Google Play services' AppSetIdInfo (needs Play services on a device). */
public class AppSetIdInfo
{
	private final String id;

	AppSetIdInfo(String id) { this.id = id; }

	public String getId() { return id; }
}
