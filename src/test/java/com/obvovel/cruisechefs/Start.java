package com.obvovel.cruisechefs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.obvovel.adsystem.PermissionRequest;
import com.obvovel.gcs.LocalNotifications;
import com.obvovel.gcs.Utils;
import com.seldera.gear.GearActivity;

import adconfig.AdConfigServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part: a device with OpenGL ES 3.0 and an Android id, whose user allows the
 * location and phone permissions, the ad-config stand-in server, MainActivity started and a surface given.
 */
public final class Start
{
	private static AdConfigServer adConfig;

	private Start() { }

	public static synchronized AdConfigServer adConfigServer()
	{
		try {
			if(adConfig == null) adConfig = AdConfigServer.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return adConfig;
	}

	public static ActivityController<MainActivity> launch()
	{
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x30000;
		shadowOf(am).setDeviceConfigurationInfo(gl);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
		freshProcess();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		adConfigServer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SurfaceHolder holder = GearActivity.getView().getHolder();
		GearActivity.getView().surfaceCreated(holder);
		GearActivity.getView().surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
		return controller;
	}

	/** Clears what the previous launch in this JVM left behind, as a new process would. */
	private static void freshProcess()
	{
		clear(PermissionRequest.class, "reqInstance");
		clear(PermissionRequest.PermissionRequestFragment.class, "fragment");
		clear(LocalNotifications.class, "instance");
		// What the destroyed activity of the previous launch did.
		Utils.OnDestroy();
	}

	private static void clear(Class<?> owner, String staticField)
	{
		try {
			java.lang.reflect.Field field = owner.getDeclaredField(staticField);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to three seconds for the engine to log a call that starts with the given text. */
	public static boolean engineGot(String call)
	{
		for(int i = 0; i < 300; i++){
			shadowOf(Looper.getMainLooper()).idle();
			for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")){
				if(item.msg.startsWith(call)) return true;
			}
			try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
		}
		return false;
	}
}
