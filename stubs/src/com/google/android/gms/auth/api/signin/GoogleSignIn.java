package com.google.android.gms.auth.api.signin;

import android.app.Activity;

/** Stand-in for Google sign-in's GoogleSignIn (a sign-in service, not served here). */
public final class GoogleSignIn
{
	private GoogleSignIn() { }

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(); }
}
