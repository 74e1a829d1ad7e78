package com.google.android.play.core.integrity;

/** Stand-in for Play Integrity's IntegrityTokenResponse (needs Google Play on a device). */
public class IntegrityTokenResponse
{
	private final String token;

	IntegrityTokenResponse(String token) { this.token = token; }

	public String token() { return token; }
}
