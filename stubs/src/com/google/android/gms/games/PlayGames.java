package com.google.android.gms.games;

import android.app.Activity;

/** Stand-in for Play Games' PlayGames (a sign-in service, not served here): one signed-in player. */
public final class PlayGames
{
	static final String TAG = "PlayGamesStandIn";

	private PlayGames() { }

	public static GamesSignInClient getGamesSignInClient(Activity activity) { return new GamesSignInClient(); }

	public static AchievementsClient getAchievementsClient(Activity activity) { return new AchievementsClient(); }

	public static PlayersClient getPlayersClient(Activity activity) { return new PlayersClient(); }
}
