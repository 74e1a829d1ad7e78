package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * One request on a connection, sent on the caller's thread (Sync) or on its own (Start); its
 * reply is not read.
 */
public class Request {
	/**
	 * A request's body: its own keys over the default keys that every request carries, unless it
	 * is built without them.
	 */
	public static class Data {
		private static final JSONObject defaults = new JSONObject();

		@NonNull private final JSONObject data;
		private final boolean withDefaults;

		public Data(@NonNull JSONObject data) {
			this(data, true);
		}

		public Data(@NonNull JSONObject data, boolean withDefaults) {
			this.data = data;
			this.withDefaults = withDefaults;
		}

		/** Adds or replaces the given default keys. */
		public static void ApplyDefaultData(@NonNull JSONObject delta) {
			synchronized (defaults) {
				Merge(defaults, delta);
			}
		}

		/** Replaces all default keys with the given ones. */
		public static void ResetDefaultData(@NonNull JSONObject base) {
			synchronized (defaults) {
				Iterator<String> keys = defaults.keys();
				while (keys.hasNext()) {
					keys.next();
					keys.remove();
				}
				Merge(defaults, base);
			}
		}

		@NonNull
		String Body() {
			JSONObject body = new JSONObject();
			if (withDefaults) {
				synchronized (defaults) {
					Merge(body, defaults);
				}
			}
			Merge(body, data);
			return body.toString();
		}

		private static void Merge(@NonNull JSONObject into, @NonNull JSONObject from) {
			Iterator<String> keys = from.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Utils.JSONPut(into, key, from.opt(key));
			}
		}
	}

	@NonNull private final Connection connection;
	@NonNull private final Data data;

	Request(@NonNull Connection connection, @NonNull Data data) {
		this.connection = connection;
		this.data = data;
	}

	public void Sync() {
		try {
			connection.Send(data.Body());
		} catch (IOException e) {
			Log.e("AdSystem: Request", "Request failed (" + e.getMessage() + ")");
		}
	}

	public void Start() {
		new Thread(this::Sync, "AdSystem request").start();
	}
}
