package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (a crash-reporting service, not served here): keeps and logs
 * the keys, log lines and recorded exceptions; sending or deleting the unsent reports drops them.
 */
public class FirebaseCrashlytics
{
	private static final String TAG = "CrashlyticsStandIn";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	private final Map<String, Object> keys = new LinkedHashMap<>();
	private final List<String> logs = new ArrayList<>();
	private final List<Throwable> unsent = new ArrayList<>();

	public static FirebaseCrashlytics getInstance() { return INSTANCE; }

	public void setCrashlyticsCollectionEnabled(boolean enabled) { Log.i(TAG, "collection enabled " + enabled); }

	public synchronized void sendUnsentReports()
	{
		Log.i(TAG, "sendUnsentReports: " + unsent.size());
		unsent.clear();
	}

	public synchronized void deleteUnsentReports()
	{
		Log.i(TAG, "deleteUnsentReports: " + unsent.size());
		unsent.clear();
	}

	public synchronized void setUserId(String id) { setCustomKey("userId", id); }

	public void setCustomKey(String key, int value) { setCustomKey(key, (Object) value); }

	public void setCustomKey(String key, String value) { setCustomKey(key, (Object) value); }

	public void setCustomKey(String key, boolean value) { setCustomKey(key, (Object) value); }

	public void setCustomKey(String key, long value) { setCustomKey(key, (Object) value); }

	public void setCustomKey(String key, float value) { setCustomKey(key, (Object) value); }

	public void setCustomKey(String key, double value) { setCustomKey(key, (Object) value); }

	private synchronized void setCustomKey(String key, Object value)
	{
		keys.put(key, value);
		Log.i(TAG, "key " + key + " = " + value);
	}

	public synchronized void log(String message)
	{
		logs.add(message);
		Log.i(TAG, "log " + message);
	}

	public synchronized void recordException(Throwable throwable)
	{
		unsent.add(throwable);
		Log.i(TAG, "recordException", throwable);
	}
}
