package engine;

import android.app.Activity;

import com.obvovel.gcs.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for gcs.Utils' natives. */
@Implements(Utils.class)
public class ShadowGcsUtils
{
	@Implementation protected static void Init(Activity activity) { Engine.log("Utils.Init"); }
	@Implementation protected static void CheckDeepLinkUrl(String deeplinkUrl) { Engine.log("Utils.CheckDeepLinkUrl", deeplinkUrl); }
	@Implementation protected static void SetRemoteNotificationToken(String token) { Engine.log("Utils.SetRemoteNotificationToken", token); }
	@Implementation protected static void OnInternetConnectionCheck(boolean connected) { Engine.log("Utils.OnInternetConnectionCheck", connected); }
	@Implementation protected static void OnRegisterProgress(long listener, int downloadID, long current, long total) { Engine.log("Utils.OnRegisterProgress", listener, downloadID, current, total); }
	@Implementation protected static void OnFinish(long listener, int id) { Engine.log("Utils.OnFinish", listener, id); }
	@Implementation protected static void OnFail(long listener, int id, int errorCode) { Engine.log("Utils.OnFail", listener, id, errorCode); }
	@Implementation protected static void OnCalculatedHash(int executionId, String fileHash) { Engine.log("Utils.OnCalculatedHash", executionId, fileHash); }
	/** What the engine does in its next OnRunnable, for a test to set. */
	public static volatile Runnable onRunnable;

	@Implementation protected static void OnRunnable()
	{
		Engine.log("Utils.OnRunnable");
		Runnable then = onRunnable;
		if(then != null) then.run();
	}
	@Implementation protected static void OnAdjustDataReceived() { Engine.log("Utils.OnAdjustDataReceived"); }
	@Implementation protected static void OnPushNotificationAction(byte[] message, String action, boolean local, long timestamp) { Engine.log("Utils.OnPushNotificationAction", message, action, local); }
	@Implementation protected static void OnInternetConnected() { Engine.log("Utils.OnInternetConnected"); }
	@Implementation protected static void OnInternetDisconnected() { Engine.log("Utils.OnInternetDisconnected"); }
	@Implementation protected static void OnGooglePlayIntegrityToken(String token) { Engine.log("Utils.OnGooglePlayIntegrityToken", token); }
}
