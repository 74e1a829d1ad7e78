package engine;

import com.obvovel.adsystemnative.Video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/** Engine stand-in for adsystemnative.Video's natives: the game's video listener. */
@Implements(Video.class)
public class ShadowVideo
{
	@Implementation protected void nativeOnVideoLoad(long handle, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoLoad", handle, category); }
	@Implementation protected void nativeOnVideoLoadFailed(long handle, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoLoadFailed", handle, category); }
	@Implementation protected void nativeOnVideoOpen(long handle, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoOpen", handle, category); }
	@Implementation protected void nativeOnVideoOpenFailed(long handle, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoOpenFailed", handle, category); }
	@Implementation protected void nativeOnVideoClose(long handle, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoClose", handle, category); }
	@Implementation protected void nativeOnVideoReward(long handle, String rewardCurrency, int rewardValue, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoReward", handle, rewardCurrency, rewardValue, category); }
	@Implementation protected void nativeOnVideoProviderInitialized(long handle, int provider, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoProviderInitialized", handle, provider); }
	@Implementation protected void nativeOnVideoImpressionSuccess(long handle, int provider, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnVideoImpressionSuccess", handle, provider, category); }
	@Implementation protected void nativeOnAdRevenueEvent(long handle, int provider, String category, Map<String, String> extensions) { Engine.log("Video.nativeOnAdRevenueEvent", handle, provider, category); }
}
