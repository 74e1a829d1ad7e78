package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Stand-in for Google sign-in's GoogleSignInClient (a sign-in service, not served here). */
public class GoogleSignInClient
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }
}
