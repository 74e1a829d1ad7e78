package com.obvovel.cruisechefs;

import android.os.Bundle;

import com.seldera.gear.GearActivity;
import com.seldera.gear.GearAudio;

/**
 * The launcher activity: the Gear engine's activity, with the game's parts created and handed on.
 */
public class MainActivity extends GearActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// GearActivity has shown its fatal dialog and set up no view: the app ends there.
		if(getView() == null) return;
		new GearAudio();
	}
}
