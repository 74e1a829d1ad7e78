package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK's AdapterStatus (an ad service, not served here). */
public class AdapterStatus
{
	public enum State { NOT_READY, READY }

	private final State state;

	public AdapterStatus(State state) { this.state = state; }

	public State getInitializationState() { return state; }
}
