package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IVideoService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the ad networks' providers. Providers are registered by factory; each is built once,
 * by the first module whose bit its flags parameter (the first key of its block) carries, and
 * that one instance serves every module.
 */
public abstract class Provider {
	public interface Factory {
		Provider Build(@NonNull Map<Integer, Object> parameters, int version);
	}

	private static final String TAG = "AdSystem: Provider";
	private static final int API_VERSION = 1;
	private static final Map<Parameters.EProviders, Factory> factories = new LinkedHashMap<>();
	// Its own lock, not the class's: providers are built under the class's lock and may call back.
	private static final Map<Parameters.EProviders, Provider> providers = Collections.synchronizedMap(new LinkedHashMap<>());

	@NonNull private final String name;
	protected Map<Integer, Object> parameters;

	protected Provider(@NonNull String name) {
		this.name = name;
		if (this instanceof AdSystem.IAdSystemNotification) {
			GetAdSystem().AddListener((AdSystem.IAdSystemNotification) this);
		}
	}

	/** Registers the providers the app ships, anew for each AdSystem. */
	public static synchronized void RegisterDefault() {
		factories.clear();
		providers.clear();
		Register(Parameters.EProviders.ADMOB, "com.obvovel.adproviders.AdMob$Factory");
	}

	private static void Register(@NonNull Parameters.EProviders id, @NonNull String factoryClass) {
		try {
			factories.put(id, (Factory) Class.forName(factoryClass).getDeclaredConstructor().newInstance());
		} catch (ClassNotFoundException e) {
			Log.d(TAG, id.GetName() + " is not in this build");
		} catch (Exception e) {
			Log.e(TAG, "Cannot register " + id.GetName() + ": " + e);
		}
	}

	@NonNull
	public static synchronized <T> List<T> BuildAll(int moduleBit, @NonNull Map<Integer, Object> parameters, @NonNull Class<T> type) {
		List<T> built = new ArrayList<>();
		for (Map.Entry<Parameters.EProviders, Factory> entry : factories.entrySet()) {
			Object flags = parameters.get(Parameters.GetParamsKeyBaseForProvider(entry.getKey()));
			if (!(flags instanceof Integer) || ((Integer) flags & moduleBit) == 0) continue;
			Provider provider = providers.get(entry.getKey());
			if (provider == null) {
				provider = entry.getValue().Build(parameters, API_VERSION);
				providers.put(entry.getKey(), provider);
			}
			if (type.isInstance(provider)) built.add(type.cast(provider));
		}
		return built;
	}

	public static void ForEach(@NonNull Utils.Action<Provider> action) {
		List<Provider> all;
		synchronized (providers) {
			all = new ArrayList<>(providers.values());
		}
		for (Provider provider : all) {
			action.perform(provider);
		}
	}

	/** Hands the player id to the built provider of that kind, where it serves videos. */
	public static void SetPlayerIdForProvider(@Nullable final String id, @NonNull final Parameters.EProviders provider) {
		ForEach(new Utils.SimpleAction<Provider>() {
			@Override
			public void simplePerform(Provider element) {
				if (element.GetId() == provider.asInt() && element instanceof IVideoService) {
					((IVideoService) element).VideoOnPlayerIdChanged(id);
				}
			}
		});
	}

	public static void AnnounceGeneratedDeviceId(@NonNull final String deviceId) {
		ForEach(new Utils.SimpleAction<Provider>() {
			@Override
			public void simplePerform(Provider provider) {
				provider.OnDeviceIdGenerated(deviceId);
			}
		});
	}

	public int GetId() {
		for (Parameters.EProviders id : Parameters.EProviders.values()) {
			if (id.GetName().equals(name)) return id.asInt();
		}
		return Parameters.EProviders.UNKNOWN.asInt();
	}

	/** Starts a provider whose start was held back. */
	public void Init() {
		if (this instanceof IVideoService) ((IVideoService) this).Initialize();
	}

	@NonNull
	public String GetName() {
		return name;
	}

	/** Whether the server means this provider by the given name. */
	public boolean RespondsTo(@Nullable String serverName) {
		return name.equalsIgnoreCase(serverName);
	}

	@NonNull
	protected AdSystem GetAdSystem() {
		return AdSystem.GetInstance();
	}

	public void OnDeviceIdGenerated(@NonNull String deviceId) {
	}

	/** Diagnostics of this provider, sent to the server in test mode. */
	@NonNull
	public JSONObject GetParameters(@NonNull JSONObject debugOnly) {
		return debugOnly;
	}

	/** Names the modules whose bits this provider's flags parameter carries. */
	protected void WriteConnectedModulesToJson(@NonNull JSONObject json) {
		Object flags = parameters == null ? null : parameters.get(Parameters.GetParamsKeyBaseForProvider(GetId()));
		JSONArray modules = new JSONArray();
		if (flags instanceof Integer) {
			for (int module = Parameters.EModule.First(); module <= Parameters.EModule.Last(); module = Parameters.EModule.Next(module)) {
				if (((Integer) flags & module) != 0) modules.put(Parameters.EModule.GetName(module));
			}
		}
		Utils.JSONPut(json, "Connected modules", modules);
	}
}
