package com.obvovel.cruisechefs;

import android.content.Intent;
import android.os.Bundle;

import com.obvovel.chefscore.ChefsCore;
import com.obvovel.chefscore.GooglePlay;
import com.obvovel.chefscore.Store;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearAudio;

/**
 * The launcher activity: the Gear engine's activity, with the game's parts created and handed on.
 * The engine reaches them through GearActivity.getInstance().
 */
public class MainActivity extends GearActivity
{
	private ChefsCore chefsCore;
	private AlarmHelper alarmHelper;
	private Clipboard clipboard;
	private Store store;
	private GooglePlay googlePlay;
	private GoogleApi googleApi;
	private Crashlytics crashlytics;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// GearActivity has shown its fatal dialog and set up no view: the app ends there.
		if(getView() == null) return;
		new GearAudio();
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
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(store != null) store.OnResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(googleApi != null) googleApi.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(store == null) return;
		store.onActivityResult(requestCode, resultCode, data);
		googlePlay.onActivityResult(requestCode, resultCode, data);
		googleApi.onActivityResult(requestCode, resultCode, data);
	}

	public ChefsCore getChefsCore() { return chefsCore; }

	public AlarmHelper getAlarmHelper() { return alarmHelper; }

	public Clipboard getClipboard() { return clipboard; }

	public Store getStore() { return store; }

	public GooglePlay getGooglePlay() { return googlePlay; }

	public GoogleApi getGoogleApi() { return googleApi; }

	public Crashlytics getCrashlytics() { return crashlytics; }
}
