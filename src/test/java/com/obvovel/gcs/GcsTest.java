/*
 * Robolectric tests for the static Utils bridge and the WebView wrapper, checked by the calls they
 * make to the engine under the "Engine" log tag. Each test launches MainActivity, then drives
 * Utils or WebView. For asynchronous work the tests poll with engineGot; once the work has surely
 * finished they use engineLogged, which matches exactly and does not wait. Downloads and
 * connection checks run over real HTTP against servers that serve builds on the loopback address.
 * ShadowGcsUtils.onRunnable is a hook that the tests set to run their own code when OnRunnable
 * reaches the engine.
 */
package com.obvovel.gcs;

import static com.obvovel.cruisechefs.Start.engineGot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvovel.cruisechefs.MainActivity;
import com.obvovel.cruisechefs.Start;
import com.seldera.gear.GameLoop;
import com.sun.net.httpserver.HttpServer;

import engine.ShadowGcsUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GcsTest
{
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Matches the whole line and does not wait, so it is only used after engineGot or a sleep.
	 */
	private static boolean engineLogged(String line)
	{
		return ShadowLog.getLogsForTag("Engine").stream().anyMatch(item -> item.msg.equals(line));
	}

	/** A server on 127.0.0.1 that serves each path's bytes, 404 for the rest. */
	private static HttpServer serve(Map<String, byte[]> files) throws Exception
	{
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 uses the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			if(body == null){ exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()){
				// Writes in 8192-byte chunks and flushes each one, so the client sees progress
				// during the transfer; for example, 20000 bytes go out as 8192, 8192 and 3616.
				for(int i = 0; i < body.length; i += 8192){
					out.write(body, i, Math.min(8192, body.length - i));
					out.flush();
					// Paths under /slow pause 200 ms per chunk, so a 50-chunk file takes about ten
					// seconds, which leaves time to cancel it.
					if(exchange.getRequestURI().getPath().startsWith("/slow")) try { Thread.sleep(200); } catch (InterruptedException e) { return; }
				}
			} catch (java.io.IOException e) {
				// the client stopped reading
			}
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server, String path)
	{
		// Uses the same loopback address that serve() binds to.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void theDeviceAnswersAndTheIdsComeFromTheirServices() throws Exception
	{
		MainActivity activity = Start.launch().get();
		assertEquals("1.1.1", Utils.GetVersion());
		assertEquals(71, Utils.GetBuild());
		assertEquals(Build.MODEL, Utils.GetDeviceModel());
		assertEquals(Locale.getDefault().getLanguage(), Utils.GetDeviceLanguage());
		assertEquals(activity.getPackageName(), Utils.GetPackageName());
		assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), Utils.GetAndroidID());
		// Waits for the adjust callback before reading the advertising, app-set and attribution
		// values.
		assertTrue(engineGot("Utils.OnAdjustDataReceived"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), Utils.GetAdvertiserID());
		assertFalse(Utils.GetAppSetID().isEmpty());
		// A limit of -1 keeps trailing empty fields, so the count is 11 even when the last fields
		// are empty.
		String[] attribution = Utils.GetAdjustAttribution().split(",", -1);
		assertEquals(11, attribution.length);
		assertEquals("Organic", attribution[1]);
		assertEquals(32, attribution[7].length());
	}

	@Test
	public void theCacheKeepsAndForgetsValues()
	{
		Start.launch();
		Utils.SaveCache("level", "12");
		assertEquals("12", Utils.LoadCache("level"));
		Utils.RemoveCache("level");
		// A removed key loads as an empty string.
		assertEquals("", Utils.LoadCache("level"));
	}

	@Test
	public void downloadsFinishFailOrStopWhenCancelled() throws Exception
	{
		Start.launch();
		byte[] content = new byte[20000];
		// The repeating byte pattern makes any dropped, repeated or reordered chunk change the
		// file's content.
		for(int i = 0; i < content.length; i++) content[i] = (byte) i;
		// The slow file is 50 chunks of 8192 bytes, or 409600 bytes.
		HttpServer server = serve(Map.of("/dlc/pack.bin", content, "/slow/pack.bin", new byte[8192 * 50]));
		try {
			// A part left by an earlier try, which this server answers with the whole file.
			new File(Utils.GetPathToRootFolder() + "dlc").mkdirs();
			// The finished file must equal the 20000 bytes exactly, so the downloader must not add
			// the served file to the 4096 bytes already in the part.
			Files.write(new File(Utils.GetPathToRootFolder() + "dlc/pack.bin.tmp").toPath(), java.util.Arrays.copyOf(content, 4096));
			Utils.DownloadFile(5, url(server, "/dlc/pack.bin"), "dlc/pack.bin", "player-1", 0, 1);
			assertTrue(engineGot("Utils.OnFinish(5, 1)"));
			// Progress is reported as id, request, bytes so far and total, and it reaches 20000 of
			// 20000.
			assertTrue(engineLogged("Utils.OnRegisterProgress(5, 1, 20000, 20000)"));
			assertArrayEquals(content, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dlc/pack.bin").toPath()));

			Utils.DownloadFile(5, url(server, "/dlc/missing.bin"), "dlc/missing.bin", "player-1", 0, 2);
			// A 404 from the server ends in OnFail for this request, not OnFinish.
			assertTrue(engineGot("Utils.OnFail(5, 2, 5)"));

			Utils.DownloadFile(5, url(server, "/slow/pack.bin"), "slow/pack.bin", "player-1", 0, 3);
			// Waits until at least one chunk has been reported, so the cancel lands part-way
			// through the transfer.
			assertTrue(engineGot("Utils.OnRegisterProgress(5, 3"));
			Utils.CancelDownloads();
			// One second is enough for a transfer that pauses 200 ms per chunk to notice the
			// cancel; after it there must be no finish, no fail and no final file.
			Thread.sleep(1000);
			idle();
			assertFalse(engineLogged("Utils.OnFinish(5, 3)"));
			assertTrue(ShadowLog.getLogsForTag("Engine").stream().noneMatch(item -> item.msg.startsWith("Utils.OnFail(5, 3")));
			assertFalse(new File(Utils.GetPathToRootFolder() + "slow/pack.bin").exists());
		} finally {
			// Stops the server even when an assertion fails, so its port is freed.
			server.stop(0);
		}
	}

	@Test
	public void hashesAreTheMd5AndSha1OfTheBytes() throws Exception
	{
		Start.launch();
		File file = new File(Utils.GetPathToRootFolder() + "hello.txt");
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		// The expected hex strings are the MD5 (32 digits) and the SHA-1 (40 digits) of the five
		// bytes of "hello".
		assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.GetFileHash("hello.txt"));
		assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", Utils.GetDataHash("hello".getBytes(StandardCharsets.UTF_8)));
		// The async form returns an id, which comes back in OnCalculatedHash together with the
		// hash.
		int id = Utils.GetFileHashAsync("hello.txt");
		assertTrue(engineGot("Utils.OnCalculatedHash(" + id + ", 5d41402abc4b2a76b9719d911017c592)"));
	}

	@Test
	public void theInternetCheckSucceedsOnA200AndFailsOnAClosedPort() throws Exception
	{
		Start.launch();
		HttpServer server = serve(Map.of("/ping", new byte[]{ 1 }));
		int closed;
		// Binds a free port and closes it right away, leaving a port with no listener so the
		// connection is refused.
		try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())){ closed = socket.getLocalPort(); }
		try {
			Utils.CheckInternetConnection(new String[]{ url(server, "/ping") }, 1);
			assertTrue(engineGot("Utils.OnInternetConnectionCheck(true)"));
			Utils.CheckInternetConnection(new String[]{ "http://127.0.0.1:" + closed + "/ping" }, 1);
			assertTrue(engineGot("Utils.OnInternetConnectionCheck(false)"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void openUrlStartsAViewIntent()
	{
		MainActivity activity = Start.launch().get();
		Utils.OpenUrl("https://game.example/news");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://game.example/news"), started.getData());
	}

	@Test
	public void aNotificationTapIsReplayedToTheEngine()
	{
		ActivityController<MainActivity> app = Start.launch();
		Bundle notification = new Bundle();
		notification.putString("message", "Lunch is ready");
		notification.putBoolean("local", true);
		notification.putInt("id", 3);
		// newIntent delivers the intent as a new intent, and the check then reports the bundle's
		// message, the intent's action and the local flag.
		app.newIntent(new Intent("claim").putExtra("notification", notification));
		Utils.CheckPushNotificationActions();
		assertTrue(engineGot("Utils.OnPushNotificationAction(Lunch is ready, claim, true)"));
	}

	@Test
	public void aLocalNotificationShowsAfterItsDelayAndDismissRemovesIt()
	{
		ActivityController<MainActivity> app = Start.launch();
		MainActivity activity = app.get();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification has an opt-out action and a payload and is due in 60 s, the
		// second in 600 s; so two alarms exist and nothing is shown yet.
		Utils.ScheduleLocalNotification("Lunch is ready", "Stop these", "opt_out", 60, "{\"dish\":7}");
		Utils.ScheduleLocalNotification("Dinner is ready", 600);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// The next scheduled alarm is the 60-second one, so "Lunch is ready" is the one shown.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		idle();
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Lunch is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("gcs_notifications", shown.getChannelId());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Lunch is ready", open.getBundleExtra("notification").getString("message"));
		// The first action's intent carries the opt_out action that was given when scheduling.
		Intent optOut = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
		assertEquals("opt_out", optOut.getAction());

		// Replaying the opt-out intent reports it to the engine and removes the notification that
		// was shown.
		app.newIntent(optOut);
		Utils.CheckPushNotificationActions();
		assertTrue(engineGot("Utils.OnPushNotificationAction(Lunch is ready, opt_out, true)"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Also cancels the alarm still left, the 600-second one.
		Utils.DismissAllLocalNotifications();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void aPostedRunnableRunsAfterItsDelayUnlessRemoved() throws Exception
	{
		Start.launch();
		Utils.PostRunnable(1000);
		// Removed before it is due, so advancing the fake clock by 2 s runs nothing; the real
		// sleep gives any work off the main looper time to log.
		Utils.RemoveRunnable(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(200);
		assertFalse(engineLogged("Utils.OnRunnable()"));
		Utils.PostRunnable(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(engineGot("Utils.OnRunnable()"));

		// The engine posts again from OnRunnable, and that post can still be removed.
		ShadowGcsUtils.onRunnable = () -> { ShadowGcsUtils.onRunnable = null; Utils.PostRunnable(1000); };
		// The hook clears itself and posts once more, and the RemoveRunnable below cancels that
		// second post; so the total is two calls, one from above and one from here.
		Utils.PostRunnable(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(200);
		Utils.RemoveRunnable(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(200);
		assertEquals(2, ShadowLog.getLogsForTag("Engine").stream().filter(item -> item.msg.equals("Utils.OnRunnable()")).count());

		// Removing with join waits for an OnRunnable that is running.
		AtomicBoolean ended = new AtomicBoolean();
		// The hook clears itself first, so the wait loop can tell when it has started, and then it
		// runs for 300 ms before it sets ended.
		ShadowGcsUtils.onRunnable = () -> { ShadowGcsUtils.onRunnable = null; GameLoop.Sleep(300); ended.set(true); };
		Utils.PostRunnable(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for(int i = 0; i < 300 && ShadowGcsUtils.onRunnable != null; i++) Thread.sleep(10);
		// With join set, RemoveRunnable returns only after the running OnRunnable has finished, so
		// ended is already true.
		Utils.RemoveRunnable(true);
		assertTrue(ended.get());
	}

	@Test
	public void theIntegrityTokenReachesTheEngine() throws Exception
	{
		Start.launch();
		Utils.InitGooglePlayIntegrity("123456");
		assertTrue(engineGot("Utils.OnGooglePlayIntegrityToken("));
		String line = ShadowLog.getLogsForTag("Engine").stream().filter(item -> item.msg.startsWith("Utils.OnGooglePlayIntegrityToken(")).findFirst().get().msg;
		// The token is the text between the parentheses, and it decodes from Base64 to the JSON
		// verdict.
		String token = line.substring(line.indexOf('(') + 1, line.length() - 1);
		JSONObject verdict = new JSONObject(new String(android.util.Base64.decode(token, 0), StandardCharsets.UTF_8));
		// The expected nonce is the Base64 of the hex SHA-1 string of "123456", encoded with the
		// same DEFAULT flags, newline included.
		String nonce = android.util.Base64.encodeToString(Utils.GetDataHash("123456".getBytes(StandardCharsets.UTF_8)).getBytes(), android.util.Base64.DEFAULT);
		assertEquals(nonce, verdict.getJSONObject("requestDetails").getString("nonce"));
	}

	@Test
	public void theWebViewShowsLoadsPostsEvaluatesAndLetsTheEngineDeclineNavigation() throws Exception
	{
		MainActivity activity = Start.launch().get();
		WebView.Settings settings = new WebView.Settings();
		// Sets the private settings fields by reflection: enableBindings as a Boolean true, and
		// gcsVersion as the string "3.1".
		for(String[] field : new String[][]{ { "gcsVersion", "3.1" }, { "enableBindings", "true" } }){
			java.lang.reflect.Field f = WebView.Settings.class.getDeclaredField(field[0]);
			f.setAccessible(true);
			f.set(settings, field[0].equals("enableBindings") ? (Object) true : field[1]);
		}
		// 9 is the id that every WebView callback to the engine carries.
		WebView page = new WebView(activity, 9, settings);
		page.loadUrl("https://game.example/shop");
		page.show();
		idle();
		android.webkit.WebView view = page.getView();
		assertEquals("https://game.example/shop", shadowOf(view).getLastLoadedUrl());
		// The user agent ends in the given version followed by "/0".
		assertTrue(view.getSettings().getUserAgentString().endsWith(" GCS/3.1/0"));
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertTrue(engineGot("WebView.onShownStateChange(9, true)"));

		((WebView.GcsInterface) shadowOf(view).getJavascriptInterface("GCS"))._postMessage("{\"buy\":1}");
		// A message posted through the GCS JavaScript interface reaches the engine unchanged, with
		// the view's id.
		assertTrue(engineGot("WebView.onMessageReceived(9, {\"buy\":1})"));

		// 4 is the eval's request id; feeding "2" to the recorded callback reports id, request and
		// result together.
		page.eval("1 + 1", 4);
		idle();
		assertEquals("1 + 1", shadowOf(view).getLastEvaluatedJavascript());
		shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		assertTrue(engineGot("WebView.onEvalResult(9, 4, 2)"));

		Uri elsewhere = Uri.parse("https://elsewhere.example/");
		WebResourceRequest navigation = new WebResourceRequest() {
			@Override public Uri getUrl() { return elsewhere; }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
		// Returning true stops the view from loading the URL: the engine is told of the request,
		// and the last loaded URL stays the shop page.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, navigation));
		assertTrue(engineLogged("WebView.onInterceptRequest(9, https://elsewhere.example/)"));
		assertEquals("https://game.example/shop", shadowOf(view).getLastLoadedUrl());

		RenderProcessGoneDetail reclaimed = new RenderProcessGoneDetail() {
			@Override public boolean didCrash() { return false; }
			@Override public int rendererPriorityAtExit() { return 0; }
		};
		// didCrash false means the renderer was reclaimed, not crashed; returning true tells the
		// system the app handled the loss.
		assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, reclaimed));
	}
}
