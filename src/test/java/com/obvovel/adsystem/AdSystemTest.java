/*
 * Robolectric tests of the ad system inside the launched game activity. They cover fetching,
 * caching and rescheduling the remote config, retrying failed fetches against a local HTTP server,
 * lifecycle listeners, the capped callback queue, deep links, the consent popup and runtime
 * permission requests. Work posted to the main looper only runs when a test idles it, so most
 * checks go through eventually, which idles and polls. scheduledRefreshes reads the communicator's
 * private executor to see the delays of pending refreshes. askedAndroidFor reads the permission
 * request that Robolectric recorded as an activity start.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.obvovel.cruisechefs.MainActivity;
import com.obvovel.cruisechefs.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest
{
	/**
	 * Runs every task already posted to the main looper, so work driven from it takes effect
	 * before the next assertion.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Waits up to five seconds for the condition, idling the main looper. */
	private static boolean eventually(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds. Each round idles first, so work the
		// condition waits for can finish.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++){
			idle();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so the result reflects the last state even when the
		// rounds ran out.
		return condition.getAsBoolean();
	}

	/** A module that keeps what the communicator hands it. */
	private static AtomicReference<JSONObject> probe(Communicator communicator)
	{
		AtomicReference<JSONObject> got = new AtomicReference<>();
		// The instance initializer calls PostInit after Module's constructor has run, so the probe
		// is set up as soon as it is built. Refresh keeps only the latest data.
		new Module(communicator, "Probe") {
			{ PostInit(); }
			@Override public void Refresh(int refreshIndex, JSONObject data) { got.set(data); }
		};
		return got;
	}

	/** Delays in seconds of the refreshes the communicator has scheduled. */
	private static List<Long> scheduledRefreshes(Communicator communicator) throws Exception
	{
		// Depends on Communicator keeping a private field named executor that holds a
		// ScheduledThreadPoolExecutor. Renaming or retyping it makes this throw, which the callers
		// treat as false.
		Field field = Communicator.class.getDeclaredField("executor");
		field.setAccessible(true);
		// The queue holds the tasks still waiting. getDelay gives the remaining time truncated to
		// whole seconds, so an hourly refresh scheduled a moment ago reads 3599.
		List<Long> delays = new ArrayList<>();
		((ScheduledThreadPoolExecutor) field.get(communicator)).getQueue().forEach(task ->
				delays.add(((java.util.concurrent.ScheduledFuture<?>) task).getDelay(TimeUnit.SECONDS)));
		return delays;
	}

	/** The request code of the system's permission request for the permission. */
	private static int askedAndroidFor(MainActivity activity, String permission)
	{
		// Robolectric records a permission request as an activity started for result. Only the
		// first requested name is checked, and the request code is returned to feed back into
		// onRequestPermissionsResult.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(permission, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
		return asked.requestCode;
	}

	@Test
	public void refreshHandsTheModulesTheConfigCachesItAndSchedulesTheNext() throws Exception
	{
		MainActivity activity = Start.launch().get();
		Communicator communicator = activity.getCommunicator();
		AtomicReference<JSONObject> got = probe(communicator);
		assertTrue(eventually(() -> got.get() != null));
		// The config the modules got names AdMob for banners.
		assertEquals("AdMob", got.get().optString("Banner"));
		assertTrue(eventually(() -> communicator.GetLastResponseJson() != null));
		// A matching Stamp shows the cached response is the same one the modules were handed.
		assertEquals(got.get().optLong("Stamp"), communicator.GetLastResponseJson().optLong("Stamp"));
		// The body the app sent to the config server must carry the cm value and the app's package
		// name.
		JSONObject request = new JSONObject(Start.adConfigServer().lastRequest());
		assertEquals("ss", request.getString("cm"));
		assertEquals(activity.getPackageName(), request.getString("app"));
		assertTrue(eventually(() -> {
			// The next refresh sits about an hour ahead. A delay between 3500 and 3600 seconds
			// leaves room for time passed since scheduling.
			try { return scheduledRefreshes(communicator).stream().anyMatch(d -> d > 3500 && d <= 3600); }
			catch (Exception e) { return false; }
		}));
	}

	@Test
	public void serverErrorsAndUnparseableRepliesAreRetried() throws Exception
	{
		MainActivity activity = Start.launch().get();
		assertTrue(eventually(() -> activity.getCommunicator().GetLastResponseJson() != null));
		// Two failing replies per round: an HTTP 500, and an HTTP 200 whose body is not a config.
		for(int status : new int[]{ 500, 200 }){
			java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
			// Port 0 lets the system pick a free loopback port.
			com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				hits.incrementAndGet();
				byte[] reply = "not a config".getBytes();
				exchange.sendResponseHeaders(status, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			});
			server.start();
			String standIn = System.getProperty("adsystem.url");
			// Points the communicator built below at the local server through the adsystem.url
			// property. The old value is put back in finally.
			System.setProperty("adsystem.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			try {
				java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();
				// Only the failure callback is overridden, and the parameters carry just an app id
				// and a language.
				Communicator failing = new Communicator(new Communicator.ICommunicator() {
					@Override public void OnCommunicatorResponseReceiveFailed() { failed.set(true); }
				}, new HashMap<>(Map.of(Parameters.EKey.COMMUNICATOR_APP_ID, "app", Parameters.EKey.COMMUNICATOR_LANGUAGE, "en")));
				failing.Start();
				assertTrue(eventually(() -> {
					// Each poll also runs ExecuteCallbacks, so a failure callback waiting in the
					// ad system's queue gets delivered.
					AdSystem.GetInstance().ExecuteCallbacks();
					return failed.get();
				}));
				// A server error is tried again at once, up to the retry count; then in a minute.
				assertEquals(status == 500 ? 3 : 1, hits.get());
				assertTrue(eventually(() -> {
					// After the failures a retry is scheduled about a minute later, a delay
					// between 50 and 60 seconds.
					try { return scheduledRefreshes(failing).stream().anyMatch(d -> d > 50 && d <= 60); }
					catch (Exception e) { return false; }
				}));
				// Stops this communicator before the server is stopped at the end of the round.
				failing.Release();
			} finally {
				System.setProperty("adsystem.url", standIn);
				server.stop(0);
			}
		}
	}

	@Test
	public void listenersGetLifecycleEventsAndARemovedOneDoesNot()
	{
		ActivityController<MainActivity> app = Start.launch();
		List<String> events = new ArrayList<>();
		AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification() {
			@Override public void OnPause() { events.add("pause"); }
			@Override public void OnResume() { events.add("resume"); }
		};
		AdSystem.GetInstance().AddListener(listener);
		// The controller drives onPause then onResume, and the listener records them in that
		// order.
		app.pause().resume();
		assertEquals(List.of("pause", "resume"), events);
		AdSystem.GetInstance().RemoveListener(listener);
		app.pause().resume();
		// Unchanged: the second pause and resume did not reach the removed listener.
		assertEquals(List.of("pause", "resume"), events);
	}

	@Test
	public void queuedCallbacksRunOnlyInExecuteCallbacksCappedByTheMode()
	{
		MainActivity activity = Start.launch().get();
		List<Integer> ran = new ArrayList<>();
		for(int i = 0; i < 3; i++){ int n = i; AdSystem.GetInstance().AddCallback(() -> ran.add(n)); }
		assertTrue(ran.isEmpty());
		// At least three, since the launched app may have queued callbacks of its own.
		assertTrue(AdSystem.GetInstance().ExecuteCallbacks() >= 3);
		assertTrue(ran.containsAll(List.of(0, 1, 2)));

		// A separate instance whose third argument, 2, caps each ExecuteCallbacks run, as the
		// assertions below show.
		AdSystem capped = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 2, true);
		ran.clear();
		for(int i = 0; i < 3; i++){ int n = i; capped.AddCallback(() -> ran.add(n)); }
		// Three queued with a cap of 2: the first run takes 0 and 1 in queue order, and the second
		// takes the remaining one and reports 1.
		assertEquals(2, capped.ExecuteCallbacks());
		assertEquals(List.of(0, 1), ran);
		assertEquals(1, capped.ExecuteCallbacks());
		assertEquals(List.of(0, 1, 2), ran);
	}

	@Test
	public void aDeepLinkReachesAdjust()
	{
		ActivityController<MainActivity> app = Start.launch();
		// Delivers a VIEW intent to the running activity. The URI must reach the deep-link handler
		// unchanged, as the logged processDeeplink line shows.
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://offer/7")));
		assertTrue(ShadowLog.getLogsForTag("AdjustStandIn").stream().anyMatch(item -> item.msg.equals("processDeeplink game://offer/7")));
	}

	@Test
	public void theConsentPopupGathersConsentAndAdsFollowIt() throws Exception
	{
		Start.launch();
		Privacy privacy = AdSystem.GetInstance().GetPrivacy();
		// Lets the consent info load. Consent is then required but not yet given, so ads can't be
		// requested.
		idle();
		assertEquals(Privacy.EGDPRConsentStatus.REQUIRED, privacy.GetGDPRConsentStatus());
		assertFalse(privacy.CanRequestAds());
		List<String> closed = new ArrayList<>();
		privacy.AddListener(new Privacy.IPrivacy() {
			@Override public void OnGDPRConsentPopupClosed() { closed.add("closed"); }
			@Override public void OnGDPRConsentInfoLoaded() { }
		}, false);
		privacy.RequestGDPRConsentPopup();
		// After idling, the popup has closed exactly once and consent is obtained.
		idle();
		assertEquals(List.of("closed"), closed);
		assertEquals(Privacy.EGDPRConsentStatus.OBTAINED, privacy.GetGDPRConsentStatus());
		assertTrue(privacy.CanRequestAds());
		assertEquals(Privacy.EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
		// Consent is also passed on to analytics, seen in its log line with
		// AD_PERSONALIZATION=GRANTED.
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalyticsStandIn").stream().anyMatch(item -> item.msg.contains("AD_PERSONALIZATION=GRANTED")));
	}

	@Test
	public void aPermissionRequestExplainsItselfOnceThenAsksAndroidEvenAfterADecline()
	{
		MainActivity activity = Start.launch().get();
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Both permissions report that a rationale should be shown.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		List<String> results = new ArrayList<>();
		Privacy privacy = AdSystem.GetInstance().GetPrivacy();
		// Declined synchronously: the decline callback has run before the call returns.
		privacy.RequestPermission(Manifest.permission.READ_PHONE_STATE, null, () -> results.add("phone declined"));
		assertEquals(List.of("phone declined"), results);
		results.clear();
		privacy.RequestPermission(storage, () -> results.add("granted"), () -> results.add("denied"));
		idle();
		// The explanation dialog's message is the storage permission's string resource.
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.obvovel.cruisechefs.R.string.write_external_storage), shadowOf(explanation).getMessage().toString());
		// Accepting the explanation moves on to the system request.
		explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		int code = askedAndroidFor(activity, storage);
		// The result is fed to the fragment that asked, found by its tag.
		PermissionRequest.PermissionRequestFragment fragment = (PermissionRequest.PermissionRequestFragment) activity.getFragmentManager().findFragmentByTag("AdSystemPermissionRequestFragment");
		fragment.onRequestPermissionsResult(code, new String[]{ storage }, new int[]{ PackageManager.PERMISSION_DENIED });
		assertEquals(List.of("denied"), results);

		// Clearing the recorded dialogs means a null latest dialog below proves no second
		// explanation was shown.
		ShadowAlertDialog.reset();
		privacy.RequestPermission(storage, () -> results.add("granted"), () -> results.add("denied"));
		idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// The second request goes straight to the system, using the same request code.
		assertEquals(code, askedAndroidFor(activity, storage));
		fragment.onRequestPermissionsResult(code, new String[]{ storage }, new int[]{ PackageManager.PERMISSION_GRANTED });
		// A grant after an earlier decline runs the granted callback.
		assertEquals(List.of("denied", "granted"), results);
	}
}
