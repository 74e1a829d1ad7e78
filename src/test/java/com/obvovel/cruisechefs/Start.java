package com.obvovel.cruisechefs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.seldera.gear.GearActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Does the host's part: a device with OpenGL ES 3.0, MainActivity started, a surface given. */
public final class Start
{
	private Start() { }

	public static ActivityController<MainActivity> launch()
	{
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x30000;
		shadowOf(am).setDeviceConfigurationInfo(gl);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SurfaceHolder holder = GearActivity.getView().getHolder();
		GearActivity.getView().surfaceCreated(holder);
		GearActivity.getView().surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
		return controller;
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
