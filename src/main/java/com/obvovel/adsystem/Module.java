package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A part of the ad system fed by the communicator's refreshes. A subclass calls PostInit at the
 * end of its constructor to connect, and Release to disconnect.
 */
public abstract class Module {
	@NonNull private final Communicator communicator;
	@NonNull private final String name;

	protected Module(@NonNull Communicator communicator, @NonNull String name) {
		this.communicator = communicator;
		this.name = name;
	}

	@NonNull
	public String GetName() {
		return name;
	}

	@NonNull
	public AdSystem GetAdSystem() {
		return AdSystem.GetInstance();
	}

	@NonNull
	public Communicator Communicator() {
		return communicator;
	}

	protected void PostInit() {
		communicator.SetModule(this);
	}

	public void Release() {
		communicator.RemoveModule(this);
	}

	public void Start() {
	}

	/** Takes a server response; refreshIndex is that of the request, 0 for none. */
	public abstract void Refresh(int refreshIndex, @NonNull JSONObject data);

	public void RefreshFromCache(@NonNull JSONObject json, long savedOnMs, long upTimeMs) {
		Refresh(0, json);
	}

	/** Adds this module's part to a refresh request; extend adds test-mode diagnostics. */
	@NonNull
	public JSONObject BuildRefreshQuery(int refreshIndex, @NonNull JSONObject query, boolean extend) {
		return query;
	}

	public void RefreshFailed(int refreshIndex) {
	}

	public void OnLanguageChanged(@Nullable String lang) {
	}
}
