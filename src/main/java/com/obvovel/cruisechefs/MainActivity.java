package com.obvovel.cruisechefs;

import android.os.Bundle;

import com.obvovel.chefscore.ChefsCore;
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
	}

	public ChefsCore getChefsCore() { return chefsCore; }

	public AlarmHelper getAlarmHelper() { return alarmHelper; }

	public Clipboard getClipboard() { return clipboard; }
}
