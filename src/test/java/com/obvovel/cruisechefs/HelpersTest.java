/*
 * Robolectric tests for the app's smaller helpers: ChefsCore's build and screen queries, the alert
 * and spinner dialogs, the text rasterizer, AlarmHelper notifications, the clipboard, the store
 * web page activity and the install-commit handler. Most tests launch MainActivity through
 * Start.launch() and call one helper. They then check the Robolectric shadows of the Android
 * services it touched, such as dialogs, alarms, notifications, clipboard, web view and toasts,
 * rather than engine logs. UI work that a helper posts is run with idle() before it is checked.
 */
package com.obvovel.cruisechefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.obvovel.chefscore.AppUpdater;
import com.obvovel.chefscore.ChefsCore;
import com.obvovel.chefscore.TextRasterizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
	/**
	 * Runs the tasks waiting on the main looper, which is where the dialog helpers post their
	 * work.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Test
	public void chefsCoreAnswersScreenRefreshRateAndBuild()
	{
		ChefsCore core = Start.launch().get().getChefsCore();
		assertEquals("1.1.1", core.getBuildVersion());
		assertEquals(71, core.getBuildNumber());
		assertTrue(core.getRefreshRate() > 0);
		// This holds for the display configuration the test runs under.
		assertTrue(core.isSmallScreen());
	}

	@Test
	public void alertBoxShowsAndItsDismissalReappliesImmersiveFlags()
	{
		MainActivity activity = Start.launch().get();
		// The dialog is posted to the main looper, so idle() must run before it exists.
		activity.getChefsCore().showAlertBox("Title", "Text", "OK");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Text", shadowOf(dialog).getMessage().toString());
		// Clearing the flags first means the immersive flag checked below can only have been set
		// again by the dismiss handling.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		dialog.dismiss();
		idle();
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}

	@Test
	public void systemSpinnerShowsAndGoes()
	{
		Start.launch();
		// The spinner is static, so it acts on the activity that the launch above created.
		ChefsCore.enableSystemSpinner(true);
		idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		ChefsCore.enableSystemSpinner(false);
		idle();
		assertFalse(spinner.isShowing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textRasterizerDrawsTheTextInItsColour()
	{
		TextRasterizer rasterizer = new TextRasterizer();
		rasterizer.init(64, 32, 1, "sans-serif|bold", 28);
		// The colour is given as four components from 0 to 255: full red, no green, full blue and
		// full alpha.
		assertTrue(rasterizer.rasterize("Hi", new int[]{ 255, 0, 255, 255 }));
		byte[] rgba = rasterizer.getData();
		// Four bytes per pixel: 64 * 32 * 4 = 8192.
		assertEquals(64 * 32 * 4, rgba.length);
		// Magenta: the host's Skia may order the bytes BGRA, which leaves this colour unchanged.
		int solid = 0;
		// Checked for every pixel, lit or blank.
		for(int i = 0; i < rgba.length; i += 4){
			assertEquals(0, rgba[i + 1]);
			assertEquals(rgba[i], rgba[i + 2]);
			// Java bytes are signed, so & 0xff turns -1 into 255; this counts pixels that are full
			// red and fully opaque.
			if((rgba[i] & 0xff) == 255 && (rgba[i + 3] & 0xff) == 255) solid++;
		}
		// More than 20 such pixels shows the text was really drawn in the given colour, not just
		// left as a blank buffer.
		assertTrue(solid > 20);
	}

	@Test
	public void notificationsAreScheduledCancelledAndPosted()
	{
		MainActivity activity = Start.launch().get();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		AlarmHelper helper = activity.getAlarmHelper();
		// A delay of 0 schedules no alarm, while delays of 90 and 120 each schedule one and store
		// an entry under "alerts", the first key being alertid0.
		helper.SetNotification(0, "Now", "nothing", "", "");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		helper.SetNotification(90, "Lunch", "is ready", "", "");
		helper.SetNotification(120, "Tea", "is ready", "", "");
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(activity.getSharedPreferences("alerts", 0).contains("alertid0"));
		// The first alarm's intent is saved before cancelling, so the receiver can still be driven
		// with it afterwards.
		Intent fired = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
		// Cancelling removes every alarm and clears the "alerts" preferences.
		helper.CancelNotifications();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(activity.getSharedPreferences("alerts", 0).getAll().isEmpty());

		// The receiver posts a notification from the intent alone, with its title and text, and a
		// tap on it opens MainActivity.
		new AlarmHelper.AlarmReceiver().onReceive(activity, fired);
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Lunch", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void copyTextReachesTheClipboard()
	{
		MainActivity activity = Start.launch().get();
		activity.getClipboard().CopyText("recipe");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("recipe", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void storePageLoadsInjectsTheTokenOnlyForItsOriginAndCloses()
	{
		// The token holds a double quote to test escaping in the injected script, and gcsVersion
		// is added to the end of the user agent.
		Intent open = new Intent().putExtra("url", "https://shop.example/store").putExtra("ncidToken", "tok\"1").putExtra("gcsVersion", "GCS/7");
		ObvovelStoreActivity store = Robolectric.buildActivity(ObvovelStoreActivity.class, open).setup().get();
		WebView page = store.findViewById(R.id.webview);
		assertEquals("https://shop.example/store", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getUserAgentString().endsWith(" GCS/7"));
		// A finished page from another origin gets nothing evaluated.
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://elsewhere.example/store");
		assertNull(shadowOf(page).getLastEvaluatedJavascript());
		// A different path on the same origin does get the token, with its quote escaped as \".
		shadowOf(page).getWebViewClient().onPageFinished(page, "https://shop.example/other");
		assertEquals("window.NCID_WEBVIEW_ACCOUNT = \"tok\\\"1\";", shadowOf(page).getLastEvaluatedJavascript());
		((ObvovelStoreActivity.NCStoreInterface) shadowOf(page).getJavascriptInterface("NCStoreWebView")).close();
		// Calling close() through the page's JavaScript interface finishes the activity.
		assertTrue(store.isFinishing());
	}

	@Test
	public void installCommitStartsTheConfirmationOrTellsTheFailure()
	{
		MainActivity context = Start.launch().get();
		Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		// A pending-user-action status starts the confirmation intent carried in EXTRA_INTENT.
		AppUpdater.handleInstallCommit(context, new Intent()
				.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirm));
		assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(context).getNextStartedActivity().getAction());
		// A failure status becomes a toast with a title line, then a newline, then the reason for
		// that status.
		AppUpdater.handleInstallCommit(context, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
		assertEquals("Update failed\nThere is not enough storage for the update.", ShadowToast.getTextOfLatestToast());
	}
}
