/*
 * Robolectric tests that launch MainActivity, call its store, Play Games, sign-in and Crashlytics
 * helpers, and check what each one logs. Calls that reach the engine are read from the "Engine"
 * log tag, and the service calls from their own tags. Work that finishes later is awaited either
 * with engineGot, which polls for up to three seconds, or with logs(), which first runs the main
 * looper's queued tasks. ShadowLog is the state the tests share, and some tests reset it part-way
 * so that later checks see only the newer lines.
 */
package com.obvovel.cruisechefs;

import static com.obvovel.cruisechefs.Start.engineGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.obvovel.chefscore.GooglePlay;
import com.obvovel.chefscore.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest
{
	/**
	 * Runs every task queued on the main looper right now, so callbacks posted by the code under
	 * test have logged before any assertion reads ShadowLog.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Keeps only the message texts, in log order, so tests can use indexOf to compare where two
	 * calls came in the sequence.
	 */
	private static List<String> logs(String tag)
	{
		idle();
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void catalogueProductsReachTheEngineAndUnknownOnesDoNot()
	{
		Store store = Start.launch().get().getStore();
		// The first two ids are answered by the billing client and the third is not, so the third
		// must produce no engine call.
		store.AddProductIdentifiers(new ArrayList<>(Arrays.asList("coins_pack_small", "gems_pack_large", "no_such_product")));
		assertTrue(engineGot("Store.OnProductsUpdate"));
		List<String> engine = logs("Engine");
		// indexOf gives -1 when that exact line was never logged, so the next check proves both
		// products arrived with description, price and number.
		int small = engine.indexOf("Store.OnProductUpdate(coins_pack_small, A small pack of coins, $4.99, 4)");
		int large = engine.indexOf("Store.OnProductUpdate(gems_pack_large, A large pack of gems, PLN 19.99, 19)");
		assertTrue(small >= 0 && large >= 0);
		// The end-of-list call must come after both per-product lines, so the engine has every
		// product before it is told the update is over.
		assertTrue(engine.indexOf("Store.OnProductsUpdate()") > Math.max(small, large));
		assertFalse(engine.stream().anyMatch(line -> line.contains("no_such_product")));
	}

	@Test
	public void buyingEndsInUserCancelAndAnUnknownProductIsNotBought()
	{
		Store store = Start.launch().get().getStore();
		store.AddProductIdentifiers(new ArrayList<>(Arrays.asList("coins_pack_small")));
		// Waits for the product list so that both Buy calls run against loaded products.
		assertTrue(engineGot("Store.OnProductsUpdate"));
		// Buy returns false for an id that is not in the loaded list, and true once a purchase
		// flow starts for a known one.
		assertFalse(store.Buy("no_such_product"));
		assertTrue(store.Buy("coins_pack_small"));
		// The billing client here ends the flow as a user cancel, which reaches the engine with
		// empty fields and 0.
		assertTrue(engineGot("Store.UserCancel(, , , 0)"));
	}

	@Test
	public void anUnacknowledgedPaidPurchaseIsVerifiedOnResumeUntilItIsConsumed() throws Exception
	{
		ActivityController<MainActivity> app = Start.launch();
		// Reflection reaches Store's private billingClient and then that object's owned list, so
		// the test can plant a purchase directly in it.
		Field client = Store.class.getDeclaredField("billingClient");
		client.setAccessible(true);
		Object billing = client.get(app.get().getStore());
		Field owned = billing.getClass().getDeclaredField("owned");
		owned.setAccessible(true);
		@SuppressWarnings("unchecked") List<Purchase> purchases = (List<Purchase>) owned.get(billing);
		// purchaseState 1 with acknowledged false describes a paid purchase that still needs
		// verifying, and "sig" is the signature argument.
		purchases.add(new Purchase("{\"productId\":\"coins_pack_small\",\"purchaseState\":1,\"acknowledged\":false,"
				+ "\"purchaseToken\":\"token-1\",\"orderId\":\"GPA.1\"}", "sig"));
		// Pausing and then resuming makes the activity check owned purchases, which sends the
		// product, token and order id to the engine.
		app.pause().resume();
		assertTrue(engineGot("Store.VerifyTransaction(coins_pack_small, token-1, GPA.1)"));
		// Reporting success for that token consumes the purchase, and once the looper idles the
		// owned list is empty.
		app.get().getStore().OnPurchaseSuccess("token-1");
		idle();
		assertTrue(purchases.isEmpty());
		// Clears the log so the check below sees only what the second resume logged.
		ShadowLog.reset();
		app.pause().resume();
		assertFalse(logs("Engine").contains("Store.VerifyTransaction(coins_pack_small, token-1, GPA.1)"));
	}

	@Test
	public void achievementsReachPlayGamesByResourceNameAndQueueUntilSignIn()
	{
		MainActivity activity = Start.launch().get();
		GooglePlay play = activity.getGooglePlay();
		// Achievement names resolve to the id that is logged, and a name with no match sends
		// nothing.
		play.submitAchievement("achievement_first_dish");
		play.submitAchievementIncremental("achievement_first_dish", 3);
		play.submitAchievement("no_such_achievement");
		List<String> games = logs("PlayGamesStandIn");
		assertTrue(games.contains("unlock CgkI_placeholder_first_dish"));
		assertTrue(games.contains("setSteps CgkI_placeholder_first_dish 3"));
		assertFalse(games.stream().anyMatch(line -> line.contains("no_such_achievement")));

		ShadowLog.reset();
		// A new GooglePlay that is not yet signed in, so its submit is held back instead of sent.
		GooglePlay later = new GooglePlay(activity);
		later.onCreate(null);
		later.submitAchievement("achievement_first_dish");
		// Read without idling, the log has no unlock yet; logs() on the next line idles the
		// looper, and the held unlock then goes out.
		assertTrue(ShadowLog.getLogsForTag("PlayGamesStandIn").stream().noneMatch(item -> item.msg.startsWith("unlock")));
		assertTrue(logs("PlayGamesStandIn").contains("unlock CgkI_placeholder_first_dish"));
	}

	@Test
	public void signInStartsTheSignInIntentWithItsRequestCode()
	{
		MainActivity activity = Start.launch().get();
		activity.getGoogleApi().signInToGoogle();
		// The shadow keeps the intent and request code of the last startActivityForResult call.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(14475, started.requestCode);
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
	}

	@Test
	public void crashlyticsOptOutDeletesReportsAndSendNamesTheFileAndLine()
	{
		Crashlytics crashlytics = Start.launch().get().getCrashlytics();
		// Init(false) is the opt-out path, and it deletes any unsent reports.
		crashlytics.Init(false);
		assertTrue(logs("CrashlyticsStandIn").stream().anyMatch(line -> line.startsWith("deleteUnsentReports")));
		crashlytics.Send("kitchen.cpp", 42, "burnt");
		// The sent message becomes the first entry logged with a throwable, and its stack trace
		// has a frame whose method name is the file and line joined by a colon, as in
		// kitchen.cpp:42.
		ShadowLog.LogItem recorded = ShadowLog.getLogsForTag("CrashlyticsStandIn").stream()
				.filter(item -> item.throwable != null).findFirst().get();
		assertEquals("burnt", recorded.throwable.getMessage());
		assertTrue(Arrays.stream(recorded.throwable.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("kitchen.cpp:42")));
	}
}
