package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service, not served here): initializes at once, with AdMob's own adapter ready. */
public class MobileAds
{
	private static volatile InitializationStatus status = new InitializationStatus(Collections.emptyMap());
	private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			status = new InitializationStatus(Collections.singletonMap(MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY)));
			listener.onInitializationComplete(status);
		});
	}

	public static InitializationStatus getInitializationStatus() { return status; }

	/**
	 * Always 24.0.0, where the SDK reports its own version.
	 */
	public static VersionInfo getVersion() { return new VersionInfo(24, 0, 0); }

	public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }

	public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }
}
