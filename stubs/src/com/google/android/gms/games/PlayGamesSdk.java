package com.google.android.gms.games;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/** Stand-in for Play Games' PlayGamesSdk (a sign-in service, not served here). */
public final class PlayGamesSdk
{
	private PlayGamesSdk() { }

	/** Like the real SDK, it needs the game's id in the manifest meta-data. */
	public static void initialize(Context context)
	{
		try {
			Object appId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.get("com.google.android.gms.games.APP_ID");
			if(appId == null) throw new IllegalStateException("com.google.android.gms.games.APP_ID is missing from the manifest");
			Log.i(PlayGames.TAG, "initialized for game " + appId);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
