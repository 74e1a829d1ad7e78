/*
 * Contract a video ad provider meets: its name and initialization status, the set of video unit
 * ids, load, show and availability by unit id, reward lookups, and registration of listeners for
 * video events.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

public interface IVideoService
{
	@NonNull String GetServiceName();
	void Initialize();
	boolean WasInitializationRequested();
	boolean IsInitializedForVideos();
	void SetVideoUnitIds(@NonNull final List<AdUnitId> ids);
	void VideoOnPlayerIdChanged(@Nullable final String playerId);
	@Nullable String GetRewardCurrency(@Nullable final AdUnitId id);
	float GetRewardAmount(@Nullable final AdUnitId id);
	void VideoLoad(@Nullable final AdUnitId id);
	boolean VideoShow(@Nullable final AdUnitId id);
	boolean VideoAvailable(@Nullable final AdUnitId id);
	void VideoAddListener(@NonNull final Video.IVideo listener);
	void VideoRemoveListener(@NonNull final Video.IVideo listener);
}
