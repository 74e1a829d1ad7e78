package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' Task: a task that is already complete. Listeners run on the
 * main thread, as the real ones do by default. play-services-tasks is served, but its tasks are of
 * package-private classes whose methods gcs.Utils' reflection can't call.
 */
public class Task<TResult>
{
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() { return exception == null; }

	public TResult getResult() { return result; }

	public Exception getException() { return exception; }

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
	{
		post(() -> listener.onComplete(this));
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
	{
		if(isSuccessful()) post(() -> listener.onSuccess(result));
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener)
	{
		if(!isSuccessful()) post(() -> listener.onFailure(exception));
		return this;
	}

	/** A task of the stand-ins is never cancelled. */
	public Task<TResult> addOnCanceledListener(OnCanceledListener listener)
	{
		return this;
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
