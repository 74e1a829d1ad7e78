package com.google.android.gms.games;

/** Stand-in for Play Games' AuthenticationResult (a sign-in service, not served here). */
public class AuthenticationResult
{
	public boolean isAuthenticated() { return true; }
}
