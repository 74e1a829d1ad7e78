package com.google.android.gms.games;

/** Stand-in for Play Games' Player (not served here). */
public class Player
{
	public String getPlayerId() { return "standin-player-1"; }
}
