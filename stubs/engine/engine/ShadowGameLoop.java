package engine;

import android.view.Surface;

import com.seldera.gear.GameLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for GameLoop's natives. */
@Implements(GameLoop.class)
public class ShadowGameLoop
{
	@Implementation protected void nativeInit() { Engine.log("GameLoop.nativeInit"); }
	@Implementation protected void nativeTick() { Engine.log("GameLoop.nativeTick"); }
	@Implementation protected void nativeRender() { Engine.log("GameLoop.nativeRender"); }
	@Implementation protected void nativeSurfaceChanged(Surface surface, int width, int height) { Engine.log("GameLoop.nativeSurfaceChanged", width, height); }
	@Implementation protected void nativeOnPause() { Engine.log("GameLoop.nativeOnPause"); }
	@Implementation protected void nativeOnResume() { Engine.log("GameLoop.nativeOnResume"); }
	@Implementation protected boolean nativeIsLocked() { return false; }
	@Implementation protected boolean nativeShouldForceMinimizeOnResume() { return false; }
	@Implementation protected void nativeOSKVisibilityChanged(boolean visible) { Engine.log("GameLoop.nativeOSKVisibilityChanged", visible); }
	@Implementation protected void nativeOSKTextChanged(byte[] utf8) { Engine.log("GameLoop.nativeOSKTextChanged", utf8); }
	@Implementation protected boolean nativeProcessBack() { Engine.log("GameLoop.nativeProcessBack"); return false; }
	@Implementation protected void nativeShouldPause() { Engine.log("GameLoop.nativeShouldPause"); }
	@Implementation protected void nativeUpdateTouchData(float[] xyPairs) { Engine.log("GameLoop.nativeUpdateTouchData", xyPairs); }
}
