/*
 * Fills static fields with device and app facts on the calling thread, then looks up the
 * advertising id on a new thread and runs the given callback there once the attempt ends. Init
 * overwrites only the fields it reads. ADVERTISING_ID is written only on that thread and before
 * the callback, so code run from the callback sees the id if one was found.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.util.Locale;

/**
 * What the ad system knows of the device and the app, sent with every request.
 */
public class Device {
	/**
	 * These are volatile because the advertising-id thread writes ADVERTISING_ID while other
	 * threads read these fields; a failed lookup leaves the earlier value in place.
	 */
	@Nullable public static volatile String ADVERTISING_ID = null;
	@Nullable public static volatile String ANDROID_ID = null;
	@Nullable public static volatile String IMEI = null;
	@Nullable public static volatile String DEVICE_ID = null;
	@Nullable public static volatile String GENERATED_DEVICE_ID = null;
	@Nullable public static String APP_VERSION = null;
	public static long APP_CODE = 0;
	/** "-" while unknown. */
	@NonNull public static String NETWORK_COUNTRY_ISO = "-";
	@Nullable public static String OPERATOR_NAME = null;
	@NonNull public static String LOCALE_COUNTRY = "";
	@NonNull public static String LOCALE_LANG = "";
	public static boolean ROOTED = false;
	@NonNull public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };

	/**
	 * Fills the fields, then fetches the advertising id in the background and runs
	 * onAdvertisingIdReceived there, whether or not an id was found.
	 */
	public static void Init(@NonNull AdSystem adSystem, @NonNull final Activity activity, @NonNull AdSystem.EMarket market, @NonNull final Runnable onAdvertisingIdReceived) {
		MARKET = market;
		ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			APP_VERSION = info.versionName;
			APP_CODE = info.getLongVersionCode();
		} catch (Exception e) {
			Log.e("AdSystem: Device", "Error reading package info (" + e.getMessage() + ")");
		}
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			String iso = telephony.getNetworkCountryIso();
			// Upper-cased with the root locale, so "gb" becomes "GB"; a null or empty answer keeps
			// the "-" marker.
			NETWORK_COUNTRY_ISO = (iso == null || iso.isEmpty()) ? "-" : iso.toUpperCase(Locale.ROOT);
			OPERATOR_NAME = telephony.getNetworkOperatorName();
		}
		LOCALE_COUNTRY = Locale.getDefault().getCountry();
		LOCALE_LANG = Locale.getDefault().getLanguage();
		// Reset first so that a repeated Init reports only what exists now; any one of SU_PATHS
		// being present sets it.
		ROOTED = false;
		for (String path : SU_PATHS) {
			if (new File(path).exists()) ROOTED = true;
		}

		// The lookup runs off the calling thread, and the callback follows it on this same thread
		// even when the lookup threw.
		new Thread(() -> {
			try {
				ADVERTISING_ID = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
			} catch (Exception e) {
				Log.w("AdSystem: Device", "No advertising id (" + e.getMessage() + ")");
			}
			onAdvertisingIdReceived.run();
		}, "AdSystem advertising id").start();
	}
}
