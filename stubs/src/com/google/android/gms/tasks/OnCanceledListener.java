package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnCanceledListener. play-services-tasks is served, but its tasks are of
 * package-private classes whose methods gcs.Utils' reflection can't call.
 */
public interface OnCanceledListener
{
	void onCanceled();
}
