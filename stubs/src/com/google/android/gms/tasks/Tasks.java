package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Tasks: completed tasks. play-services-tasks is served, but its tasks are of
 * package-private classes whose methods gcs.Utils' reflection can't call.
 */
public final class Tasks
{
	private Tasks() { }

	public static <TResult> Task<TResult> forResult(TResult result) { return new Task<>(result, null); }

	public static <TResult> Task<TResult> forException(Exception e) { return new Task<>(null, e); }
}
