/*
 * Builds the game's services and the ad system once the engine's activity has a view, then
 * forwards lifecycle, intent and activity-result calls to them. onCreate creates the engine-side
 * helpers first and then the ad system. The ad system gets a banner container at the bottom of the
 * root view and one parameter map shared by the communicator and its modules, and the communicator
 * is started last. The fields stay null when onCreate returns early, which is why some callbacks
 * check store or googleApi before forwarding.
 */
package com.obvovel.cruisechefs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Video;
import com.obvovel.chefscore.ChefsCore;
import com.obvovel.chefscore.GooglePlay;
import com.obvovel.chefscore.Store;
import com.obvovel.gcs.Utils;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearAudio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher activity: the Gear engine's activity, with the game's parts created and handed on.
 * The engine reaches them through GearActivity.getInstance().
 */
public class MainActivity extends GearActivity
{
	// The game's AdMob banner unit; a placeholder until the game's own is entered.
	private static final String ADMOB_BANNERS_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	private ChefsCore chefsCore;
	private AlarmHelper alarmHelper;
	private Clipboard clipboard;
	private Store store;
	private GooglePlay googlePlay;
	private GoogleApi googleApi;
	private Crashlytics crashlytics;
	// The communicator holds its modules weakly: the activity keeps them.
	private Communicator communicator;
	private Banners banners;
	private Video video;
	private Events events;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// GearActivity has shown its fatal dialog and set up no view: the app ends there.
		if(getView() == null) return;
		new GearAudio();
		Utils.OnCreate(this);
		chefsCore = new ChefsCore();
		chefsCore.nativeSetupJNI();
		alarmHelper = new AlarmHelper(this);
		clipboard = Clipboard.Build(this);

		store = new Store(this, getPackageName());
		store.Create(savedInstanceState);
		googlePlay = new GooglePlay(this);
		googlePlay.onCreate(savedInstanceState);
		googleApi = new GoogleApi(this);
		googleApi.onCreate(savedInstanceState);
		crashlytics = new Crashlytics();
		crashlytics.nativeSetupJNI();

		// Callbacks to the game wait until the engine runs ExecuteCallbacks on its thread.
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(this, new CustomPermissionListener(this), AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
		// This is a full-width, content-high strip pinned to the bottom of the engine's root view,
		// and the ad system is told to place banners in it.
		LinearLayout bannersLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		getRoot().addView(bannersLayout, bottom);
		adSystem.SetBannersLayout(bannersLayout);
		adSystem.SetRootView(getRoot());
		Map<Integer, Object> parameters = new HashMap<>();
		parameters.put(Parameters.EKey.COMMUNICATOR_APP_ID, getPackageName());
		parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, Locale.getDefault().getLanguage());
		// A bitwise OR of the Banners and Video module bits, so the AdMob flags carry both modules
		// at once.
		parameters.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.BANNERS | Parameters.EModule.VIDEO);
		parameters.put(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID, ADMOB_BANNERS_AD_UNIT_ID);
		// Test ads follow the config server's TestMode for this device.
		parameters.put(Parameters.EKey.ADMOB_ENABLE_TEST_ADS, 1);
		// Debuggable builds log everything and others only the basic level; the enum goes in as
		// its int value.
		parameters.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, (isDebuggable() ? Parameters.ELogLevels.ALL : Parameters.ELogLevels.BASIC).asInt());
		// The same parameters map goes to the communicator and to each module, so all of them read
		// the same keys.
		communicator = new Communicator(null, parameters);
		banners = new Banners(communicator, null, parameters);
		video = new Video(communicator, null, parameters);
		// Modules are built before Start because Events registers itself with the communicator
		// through PostInit in its constructor.
		events = new Events(communicator);
		communicator.Start();
		AdSystem.OnCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AdSystem.OnStart(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// store is set only after the view check in onCreate, so null means setup was skipped, and
		// the ad system's resume is skipped with it.
		if(store == null) return;
		store.OnResume();
		AdSystem.OnResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		AdSystem.OnPause(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AdSystem.OnStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		AdSystem.OnNewIntent(this, intent);
		Utils.OnNewIntent(this, intent);
	}

	@Override
	public void onDestroy()
	{
		// GearActivity ends the process in its onDestroy.
		Utils.OnDestroy(this);
		// This runs after Utils.OnDestroy so that its cleanup finishes before the engine's
		// onDestroy.
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// googleApi is null when onCreate returned early.
		if(googleApi != null) googleApi.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// This is the same early-return guard as onResume; googlePlay and googleApi are created
		// right after store, so the calls past it have their targets.
		if(store == null) return;
		store.onActivityResult(requestCode, resultCode, data);
		googlePlay.onActivityResult(requestCode, resultCode, data);
		googleApi.onActivityResult(requestCode, resultCode, data);
		AdSystem.OnActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * These getters return null when onCreate returned before creating the parts.
	 */
	public ChefsCore getChefsCore() { return chefsCore; }

	public AlarmHelper getAlarmHelper() { return alarmHelper; }

	public Clipboard getClipboard() { return clipboard; }

	public Store getStore() { return store; }

	public GooglePlay getGooglePlay() { return googlePlay; }

	public GoogleApi getGoogleApi() { return googleApi; }

	public Crashlytics getCrashlytics() { return crashlytics; }

	public Communicator getCommunicator() { return communicator; }

	public Banners getBanners() { return banners; }

	public Video getVideo() { return video; }
}
