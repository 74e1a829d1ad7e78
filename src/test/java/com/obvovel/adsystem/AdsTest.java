/*
 * Robolectric tests of ad loading and showing as the game engine sees them, plus the mediation
 * consent parameters and one network's custom-event adapters. Engine callbacks appear as log lines
 * under the tag Engine, such as Video.nativeOnVideoLoad(7, rewarded). engineAfter polls those
 * lines while pumping the main looper and the ad system's callback queue. ready starts the app
 * with a listener, a player id and consent, then waits until the video provider reports it is
 * initialized; most tests build on it. The adapter test calls the adapters directly and records
 * what they report back through Recorder.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.draratix.android.DraraTixCustomEventBanner;
import com.draratix.android.DraraTixCustomEventInterstitial;
import com.draratix.android.DraraTixCustomEventRewarded;
import com.draratix.android.sdk.banner.DraraTixBannerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.obvovel.cruisechefs.MainActivity;
import com.obvovel.cruisechefs.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
	/** Lines the engine got, waiting up to five seconds for one that starts with the call; the engine runs ExecuteCallbacks meanwhile. */
	private static List<String> engineAfter(String call) throws InterruptedException
	{
		List<String> engine = new ArrayList<>();
		// Up to 500 rounds of 10 ms. Each round idles the main looper and runs queued callbacks,
		// since engine calls may wait in either.
		for(int i = 0; i < 500; i++){
			shadowOf(Looper.getMainLooper()).idle();
			AdSystem.GetInstance().ExecuteCallbacks();
			// Takes every Video line logged so far, not only those after the call, so tests reset
			// ShadowLog to scope it.
			engine = ShadowLog.getLogsForTag("Engine").stream().map(item -> item.msg).filter(msg -> msg.startsWith("Video.")).collect(Collectors.toList());
			// Prefix match, so Video.nativeOnVideoLoad( with its bracket doesn't match
			// nativeOnVideoLoadFailed. If nothing matches in time, the lines gathered so far are
			// returned and the caller's contains check fails.
			if(engine.stream().anyMatch(msg -> msg.startsWith(call))) break;
			Thread.sleep(10);
		}
		return engine;
	}

	/** The started app with a player, the user's consent, the engine's video listener and AdMob ready. */
	private static MainActivity ready(String playerId) throws InterruptedException
	{
		MainActivity activity = Start.launch().get();
		// The 7 given here appears as the first argument of the engine lines these tests check.
		activity.getVideo().AddListener(new com.obvovel.adsystemnative.Video(7), true);
		AdSystem.GetInstance().SetPlayerId(playerId);
		AdSystem.GetInstance().GetPrivacy().RequestGDPRConsentPopup();
		// An exact line match, so the initialized callback must carry both of these arguments.
		assertTrue(engineAfter("Video.nativeOnVideoProviderInitialized").contains("Video.nativeOnVideoProviderInitialized(7, 2)"));
		return activity;
	}

	@Test
	public void theBannerShowsInTheBannersLayoutAndHides() throws Exception
	{
		MainActivity activity = ready("player-1");
		LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
		// The banner is the layout's first child, already present before Show.
		View banner = layout.getChildAt(0);
		activity.getBanners().Show();
		// Polls up to 300 rounds of 10 ms until the banner becomes visible.
		for(int i = 0; i < 300 && banner.getVisibility() != View.VISIBLE; i++){ shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner instanceof com.google.android.gms.ads.AdView);
		activity.getBanners().Hide();
		shadowOf(Looper.getMainLooper()).idle();
		// After one idle, Hide leaves both the layout and the banner GONE, not just invisible.
		assertEquals(View.GONE, layout.getVisibility());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void rewardedAndInterstitialVideosLoadAndShowInOrder() throws Exception
	{
		MainActivity activity = ready("player-1");
		Video video = activity.getVideo();
		video.Load("rewarded");
		// The bracket in the prefix keeps a load failure from ending the wait early.
		assertTrue(engineAfter("Video.nativeOnVideoLoad(").contains("Video.nativeOnVideoLoad(7, rewarded)"));
		assertEquals("coins", video.GetRewardCurrency("rewarded"));
		// Clearing the log keeps the load lines out of what is checked for Show.
		ShadowLog.reset();
		video.Show("rewarded");
		List<String> shown = engineAfter("Video.nativeOnVideoClose");
		int open = shown.indexOf("Video.nativeOnVideoOpen(7, rewarded)");
		int reward = shown.indexOf("Video.nativeOnVideoReward(7, coins, 25, rewarded)");
		int close = shown.indexOf("Video.nativeOnVideoClose(7, rewarded)");
		// Open must come before reward, and reward before close. A missing line's -1 fails the
		// check, and the message lists the lines seen.
		assertTrue(shown.toString(), open >= 0 && open < reward && reward < close);
		assertTrue(shown.contains("Video.nativeOnAdRevenueEvent(7, 2, rewarded)"));
		List<String> adjust = ShadowLog.getLogsForTag("AdjustStandIn").stream().map(item -> item.msg).collect(Collectors.toList());
		assertTrue(adjust.toString(), adjust.stream().anyMatch(line -> line.startsWith("trackEvent AdReward ")));
		assertTrue(adjust.toString(), adjust.stream().anyMatch(line -> line.startsWith("trackEvent AdImpression ")));
		// The exact revenue report line, including amount and currency.
		assertTrue(adjust.toString(), adjust.contains("trackAdRevenue admob_sdk 0.0125 USD AdMob Network"));

		ShadowLog.reset();
		video.Load("interstitial");
		assertTrue(engineAfter("Video.nativeOnVideoLoad(").contains("Video.nativeOnVideoLoad(7, interstitial)"));
		ShadowLog.reset();
		video.Show("interstitial");
		shown = engineAfter("Video.nativeOnVideoClose");
		assertTrue(shown.toString(), shown.indexOf("Video.nativeOnVideoOpen(7, interstitial)") >= 0
				&& shown.indexOf("Video.nativeOnVideoOpen(7, interstitial)") < shown.indexOf("Video.nativeOnVideoClose(7, interstitial)"));
		// An interstitial must not reward.
		assertFalse(shown.stream().anyMatch(line -> line.startsWith("Video.nativeOnVideoReward")));
	}

	@Test
	public void testModeFromTheConfigServerGivesAdMobThisDevicesTestId() throws Exception
	{
		// The config server serves test mode for this test only; finally switches it back so later
		// tests get the normal config.
		Start.adConfigServer().setTestMode(true);
		try {
			MainActivity activity = ready("player-1");
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// MD5 of the Android ID's bytes, read as an unsigned number and printed as 32
			// uppercase hex digits. Zero-padding keeps the length when the digest starts with zero
			// bytes.
			String expected = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(androidId.getBytes())));
			// Waits until the test device ids have been set.
			for(int i = 0; i < 500 && MobileAds.getRequestConfiguration().getTestDeviceIds() == null; i++){ shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
			assertEquals(List.of(expected), MobileAds.getRequestConfiguration().getTestDeviceIds());
		} finally {
			Start.adConfigServer().setTestMode(false);
		}
	}

	@Test
	public void aCategoryWithAnEmptyUnitIdFailsToLoad() throws Exception
	{
		MainActivity activity = ready("player-1");
		// Refreshes Video directly with a config whose bonus unit id is empty, then loads that
		// category.
		activity.getVideo().Refresh(0, new JSONObject("{\"Video\":\"AdMob\",\"adkeys\":{\"AdMob\":{\"bonus\":\"\"}}}"));
		activity.getVideo().Load("bonus");
		assertTrue(engineAfter("Video.nativeOnVideoLoadFailed").contains("Video.nativeOnVideoLoadFailed(7, bonus)"));
	}

	@Test
	public void aRewardedLoadWithoutAPlayerIdFails() throws Exception
	{
		// No player id is set, so the rewarded load must fail.
		MainActivity activity = ready(null);
		activity.getVideo().Load("rewarded");
		assertTrue(engineAfter("Video.nativeOnVideoLoadFailed").contains("Video.nativeOnVideoLoadFailed(7, rewarded)"));
	}

	@Test
	public void consentReachesTheMediationNetworks() throws Exception
	{
		ready("player-1");
		List<JSONObject> parameters = new ArrayList<>();
		// Collects the parameters of every provider that exists.
		Provider.ForEach(new Utils.SimpleAction<Provider>() {
			@Override public void simplePerform(Provider provider) { parameters.add(provider.GetParameters(new JSONObject())); }
		});
		// Banners and Video share the one AdMob that BuildAll built.
		assertEquals(1, parameters.size());
		// The consent entry is itself JSON text, so it is parsed a second time.
		JSONObject consent = new JSONObject(parameters.get(0).getString("GDPR consent status"));
		assertEquals("PERSONALIZED ADS", consent.getString("AdMob"));
		// The network name is the assertion message, so a failure says which one.
		for(String network : new String[]{ "DT Exchange", "DraraTix", "InMobi", "Moloco", "Mintegral", "Unity Ads" })
			assertEquals(network, "YES", consent.getString(network));
		// One network expects its own consent wording instead of YES.
		assertEquals("opted_in", consent.getString("Vungle"));
	}

	/** Records what an adapter reports to AdMob. */
	private static class Recorder implements MediationRewardedAdCallback, MediationInterstitialAdCallback, MediationBannerAdCallback
	{
		/**
		 * Kept in call order, so whole sequences can be compared.
		 */
		final List<String> events = new ArrayList<>();
		@Override public void onAdOpened() { events.add("opened"); }
		@Override public void onAdClosed() { events.add("closed"); }
		@Override public void reportAdImpression() { events.add("impression"); }
		@Override public void reportAdClicked() { events.add("clicked"); }
		@Override public void onAdFailedToShow(AdError error) { events.add("failed to show " + error.getMessage()); }
		@Override public void onVideoStart() { events.add("video start"); }
		@Override public void onVideoComplete() { events.add("video complete"); }
		@Override public void onUserEarnedReward(RewardItem reward) { events.add("reward " + reward.getType() + " " + reward.getAmount()); }
	}

	private static <A> MediationAdLoadCallback<A, Recorder> loads(List<A> loaded, Recorder recorder)
	{
		return new MediationAdLoadCallback<A, Recorder>() {
			// On success the ad is kept and the recorder becomes its callback, so show events land
			// there.
			@Override public Recorder onSuccess(A ad) { loaded.add(ad); return recorder; }
			// A failure is recorded as text, so it shows up in the compared list.
			@Override public void onFailure(AdError error) { recorder.events.add("failed to load " + error.getMessage()); }
		};
	}

	/**
	 * The raw casts below let one generic load callback be passed where each adapter expects its
	 * own typed callback.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Test
	public void theDraraTixAdapterLoadsAndShowsItsAds()
	{
		MainActivity activity = Start.launch().get();
		Bundle server = new Bundle();
		// The adapters take their settings as JSON text under the server key parameter.
		server.putString("parameter", "{\"distributorId\":\"distributor-1\"}");

		Recorder rewarded = new Recorder();
		List<MediationRewardedAd> rewardedAds = new ArrayList<>();
		new DraraTixCustomEventRewarded().loadRewardedAd(new MediationRewardedAdConfiguration(activity, server, 0), (MediationAdLoadCallback) loads(rewardedAds, rewarded));
		// Idling lets the load finish; get(0) throws if it failed.
		shadowOf(Looper.getMainLooper()).idle();
		rewardedAds.get(0).showAd(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The full rewarded sequence, with the reward between video start and video complete.
		assertEquals(List.of("opened", "video start", "impression", "reward coins 25", "video complete", "closed"), rewarded.events);

		Recorder interstitial = new Recorder();
		List<MediationInterstitialAd> interstitials = new ArrayList<>();
		new DraraTixCustomEventInterstitial().loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, server, 0), (MediationAdLoadCallback) loads(interstitials, interstitial));
		shadowOf(Looper.getMainLooper()).idle();
		interstitials.get(0).showAd(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// Same server settings; an interstitial reports no video or reward events.
		assertEquals(List.of("opened", "impression", "closed"), interstitial.events);

		Recorder bannerEvents = new Recorder();
		List<MediationBannerAd> banners = new ArrayList<>();
		new DraraTixCustomEventBanner().loadBannerAd(new MediationBannerAdConfiguration(activity, server, 0, new AdSize(320, 50)), (MediationAdLoadCallback) loads(banners, bannerEvents));
		shadowOf(Looper.getMainLooper()).idle();
		// The loaded banner's view is the network's own banner view.
		assertTrue(banners.get(0).getView() instanceof DraraTixBannerView);
	}
}
