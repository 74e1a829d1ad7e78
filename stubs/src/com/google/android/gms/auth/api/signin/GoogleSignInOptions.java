package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's GoogleSignInOptions (a sign-in service, not served here). */
public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions() { }
}
