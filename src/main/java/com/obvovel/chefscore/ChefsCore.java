/*
 * Supplies device and app details and simple UI helpers: screen size class, display refresh rate,
 * app version name and code, optional update checks on the current activity, a loading spinner,
 * immersive full-screen mode and a one-button alert. Each reads the current activity from
 * GearActivity.getInstance(). The getters return fixed fallbacks when it is null or a lookup
 * throws, and the update checks then do nothing. enableSystemSpinner and showAlertBox post their
 * dialog work to the UI thread.
 */
package com.obvovel.chefscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.seldera.gear.GearActivity;

import java.lang.reflect.Method;

public class ChefsCore
{
	/**
	 * Shared by all instances; non-null means a spinner dialog is currently shown, so at most one
	 * exists.
	 */
	private static ProgressDialog progressDialog;

	public native void nativeSetupJNI();

	public boolean isSmallScreen()
	{
		Activity curActivity = GearActivity.getInstance();

		if ((curActivity != null) && (curActivity.getResources() != null))
		{
			int screenSize = curActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Small and normal size buckets both count as small, so only large, xlarge or
			// undefined layouts, or a missing activity, return false.
			return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}

		return false;
	}

	public float getRefreshRate()
	{
		try
		{
			Activity activityContext = GearActivity.getInstance();
			if (activityContext != null)
			{
				WindowManager windowManager = activityContext.getWindowManager();
				if (windowManager != null)
				{
					Display display = windowManager.getDefaultDisplay();
					if (display != null)
					{
						return display.getRefreshRate();
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// 0.0f when there is no activity, window manager or display, or when a call throws.
		return 0.0f;
	}

	public String getBuildVersion()
	{
		try
		{
			Activity activityContext = GearActivity.getInstance();
			if (activityContext != null)
			{
				return activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionName;
			}
		}
		catch (Exception e)
		{
		}

		// "0.0" when there is no activity or the package lookup fails; getBuildNumber falls back
		// to 0 the same way.
		return "0.0";
	}

	public int getBuildNumber()
	{
		try
		{
			Activity activityContext = GearActivity.getInstance();
			if (activityContext != null)
			{
				return activityContext.getPackageManager().getPackageInfo(activityContext.getPackageName(), 0).versionCode;
			}
		}
		catch (Exception e)
		{
		}

		return 0;
	}

	public void requestApkUpdateCheck()
	{
		Activity activityContext = GearActivity.getInstance();
		invokeActivityMethodIfPresent(activityContext, "requestApkUpdateCheck");
	}

	public void requestApkUpdateCheckSilent()
	{
		Activity activityContext = GearActivity.getInstance();
		invokeActivityMethodIfPresent(activityContext, "requestApkUpdateCheckSilent");
	}

	/**
	 * Looks up a public no-argument method by name on the activity's runtime class and invokes it;
	 * if the class lacks it or the call throws, the exception is swallowed and nothing happens.
	 */
	private void invokeActivityMethodIfPresent(Activity activityContext, String methodName)
	{
		if (activityContext != null)
		{
			try
			{
				Method methodToInvoke = activityContext.getClass().getMethod(methodName);
				methodToInvoke.invoke(activityContext);
			}
			catch (Exception e)
			{
			}
		}
	}

	public static void enableProgressBar(boolean enable)
	{
		try
		{
			// A second enable while a dialog is up does nothing, and a disable with no dialog does
			// nothing, so calls need not be paired.
			if (enable && progressDialog == null)
			{
				progressDialog = ProgressDialog.show(GearActivity.getInstance(), null, null);
				// The dialog's default content is replaced by a bare large spinner on a
				// transparent window background.
				progressDialog.setContentView(new ProgressBar(GearActivity.getInstance(), null, android.R.attr.progressBarStyleLarge));
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			}
			else if (!enable)
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void enableSystemSpinner(final boolean enable)
	{
		// Dialogs must be created and dismissed on the UI thread, so this posts there; unlike the
		// guarded getters, it needs a non-null current activity.
		GearActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				enableProgressBar(enable);
			}
		});
	}

	@TargetApi(19)
	public void SetSystemUIVisibility()
	{
		// Hides the status and navigation bars with sticky immersive mode, in which bars shown by
		// a swipe hide again; this flag needs API 19, hence TargetApi.
		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		GearActivity.getInstance().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}

	public void OnAlertBoxDissmiss()
	{
		SetSystemUIVisibility();
	}

	public void showAlertBox(final String title, final String text, final String button)
	{
		GearActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog dialog = new AlertDialog.Builder(GearActivity.getInstance()).setTitle(title).setMessage(text).setPositiveButton(button, null).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Dismissal by any means, including the button whose listener is null,
						// sets the full-screen flags again.
						OnAlertBoxDissmiss();
					}
				});
				dialog.show();
			}
		});
	}
}
