/*
 * Forwards video ad events to native code through JNI: each IVideo callback calls a matching
 * native method, passing the handle given to the constructor. Release zeroes that handle, after
 * which every callback returns without calling native code. Ad unit ids cross the boundary as
 * their category string, with an empty string when no id is given. Providers cross as their int
 * value only for the events whose native method takes one.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

@Keep
public class Video implements com.obvovel.adsystem.Video.IVideo
{
	/**
	 * Zero means released; each callback reads it once into a local, so the zero check and the
	 * native call use the same value even if Release runs in between.
	 */
	private long _this;

	/**
	 * Keep stops code shrinkers from removing or renaming members that native code reaches by
	 * name.
	 */
	@Keep
	public Video(final long handle)
	{
		_this = handle;
	}

	@Keep
	public void Release()
	{
		_this = 0;
	}

	@Override
	public void OnVideoLoad(@NonNull final Parameters.EProviders provider, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		// Load, load-failed, open, open-failed and close drop the provider; only the category and
		// extensions reach native code.
		nativeOnVideoLoad(handle, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoLoadFailed(@NonNull final Parameters.EProviders provider, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		nativeOnVideoLoadFailed(handle, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoOpen(@NonNull final Parameters.EProviders provider, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		nativeOnVideoOpen(handle, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoOpenFailed(@NonNull final Parameters.EProviders provider, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		nativeOnVideoOpenFailed(handle, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoClose(@NonNull final Parameters.EProviders provider, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		nativeOnVideoClose(handle, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoReward(@NonNull final Parameters.EProviders provider, @Nullable final String rewardCurrency, final int rewardValue, @Nullable final AdUnitId adUnitId, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		// rewardCurrency is passed through as given and may be null, whereas the category is never
		// null.
		nativeOnVideoReward(handle, rewardCurrency, rewardValue, adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnVideoProviderInitialized(@NonNull final Parameters.EProviders provider, @NonNull final Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		// This event carries no unit id, so only the provider int and extensions are sent.
		nativeOnVideoProviderInitialized(handle, provider.asInt(), extensions);
	}

	@Override
	public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, @Nullable AdUnitId adUnitId, @NonNull Map<String, String> extensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		nativeOnVideoImpressionSuccess(handle, provider.asInt(), adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	@Override
	public void OnAdRevenueEvent(@NonNull Parameters.EProviders provider, @Nullable AdUnitId adUnitId, @NonNull Map<String, String> extensions, @NonNull Map<String, Object> adNetworkExtensions)
	{
		final long handle = _this;
		if (handle == 0) return;
		// adNetworkExtensions is not forwarded; native code receives only the string map.
		nativeOnAdRevenueEvent (handle, provider.asInt(), adUnitId != null ? adUnitId.GetCategory() : "", extensions);
	}

	/**
	 * Implemented in a loaded native library; every one takes the handle first, so native code
	 * gets back the value this object was built with.
	 */
	private native void nativeOnVideoLoad(final long handle, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoLoadFailed(final long handle, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoOpen(final long handle, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoOpenFailed(final long handle, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoClose(final long handle, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoReward(final long handle, @Nullable final String rewardCurrency, final int rewardValue, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoProviderInitialized(final long handle, final int provider, @NonNull final Map<String, String> extensions);
	private native void nativeOnVideoImpressionSuccess(final long handle, final int provider, @NonNull final String category, @NonNull final Map<String, String> extensions);
	private native void nativeOnAdRevenueEvent(final long handle, final int provider, @NonNull final String category, @NonNull final Map<String, String> extensions);
}
