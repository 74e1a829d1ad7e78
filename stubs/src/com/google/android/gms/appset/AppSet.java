package com.google.android.gms.appset;

import android.content.Context;

/** Stand-in for Google Play services' AppSet (needs Play services on a device). */
public final class AppSet
{
	private AppSet() { }

	public static AppSetIdClient getClient(Context context) { return new AppSetIdClient(); }
}
