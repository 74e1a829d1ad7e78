package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games' AchievementsClient (not served here): logs each unlock and step count. */
public class AchievementsClient
{
	public Task<Intent> getAchievementsIntent() { return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")); }

	public void setSteps(String id, int steps) { Log.i(PlayGames.TAG, "setSteps " + id + " " + steps); }

	public void unlock(String id) { Log.i(PlayGames.TAG, "unlock " + id); }
}
