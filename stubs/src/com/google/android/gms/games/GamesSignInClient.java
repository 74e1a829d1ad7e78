package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play Games' GamesSignInClient (a sign-in service, not served here): signed in. */
public class GamesSignInClient
{
	public Task<AuthenticationResult> isAuthenticated() { return Tasks.forResult(new AuthenticationResult()); }
}
