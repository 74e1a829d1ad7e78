package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games' PlayersClient (not served here): the one stand-in player. */
public class PlayersClient
{
	public Task<Player> getCurrentPlayer() { return Tasks.forResult(new Player()); }
}
