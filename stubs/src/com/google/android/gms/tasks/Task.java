package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' Task (not served here): a task that is already complete.
 * Listeners run on the main thread, as the real ones do by default.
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

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
