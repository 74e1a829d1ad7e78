package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Static helpers of the ad system: weak-reference iteration and forgiving JSON access.
 */
public class Utils {
	public interface Action<T> {
		/** Returning true removes the element from the collection being walked. */
		boolean perform(T e);
	}

	public static abstract class SimpleAction<T> implements Action<T> {
		public abstract void simplePerform(T e);

		@Override
		public final boolean perform(T e) {
			simplePerform(e);
			return false;
		}
	}

	/**
	 * Walks a snapshot, so the action may add or remove elements. Cleared references and those
	 * whose action returned true are removed from the collection in place and returned.
	 */
	@NonNull
	public static <T> Set<WeakReference<T>> ForEach(@NonNull Collection<WeakReference<T>> collection, @NonNull Action<T> action) {
		Set<WeakReference<T>> removed = new HashSet<>();
		for (WeakReference<T> reference : new ArrayList<>(collection)) {
			T element = reference.get();
			if (element == null || action.perform(element)) {
				removed.add(reference);
			}
		}
		collection.removeAll(removed);
		return removed;
	}

	public static void JSONPut(@NonNull JSONObject object, @NonNull String key, @Nullable Object value) {
		try {
			object.put(key, value instanceof Collection ? new org.json.JSONArray((Collection<?>) value) : value);
		} catch (JSONException e) {
			// the key is left as it was
		}
	}

	@Nullable
	public static JSONObject JSONParse(@Nullable String text) {
		if (text == null) return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	@NonNull
	public static JSONObject JSONEmptyIfNull(@Nullable JSONObject object) {
		return object == null ? new JSONObject() : object;
	}

	public static long OptLongFormJson(@NonNull JSONObject object, @NonNull String key, long fallback) {
		return object.optLong(key, fallback);
	}

	/** Reads a properties file from the class path; a missing or unreadable one gives no entries. */
	@NonNull
	public static Properties ReadPropertiesFile(@NonNull String resourceName) {
		Properties properties = new Properties();
		try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(resourceName)) {
			if (in != null) properties.load(in);
		} catch (Exception e) {
			// no entries
		}
		return properties;
	}

	/** Adds each provider's parameters to the query under the provider's name. */
	public static void JSONExtendParams(@NonNull JSONObject query, @NonNull Object[] providers) {
		for (Object provider : providers) {
			if (provider instanceof Provider) {
				JSONPut(query, ((Provider) provider).GetName(), ((Provider) provider).GetParameters(new JSONObject()));
			}
		}
	}

	@NonNull
	public static String AsHex(@NonNull byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
