package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnCanceledListener (not served here). */
public interface OnCanceledListener
{
	void onCanceled();
}
