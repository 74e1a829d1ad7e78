package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

/**
 * Process-wide singleton: each constructor call replaces AdSystem.instance, and GetInstance
 * returns the newest object. Listeners are held weakly and notified from copies of the set.
 */
public class AdSystem {
	static @Nullable AdSystem instance = null;
	private @Nullable LinearLayout bannersLayout = null;
	private @Nullable RelativeLayout rootView = null;
	/**
	 * Entries are WeakReference objects, which compare by identity, so adding the same listener
	 * twice registers it twice. Registering does not keep a listener alive.
	 */
	private final @NonNull Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();
	private volatile @Nullable String playerId = null;
	private volatile @Nullable String remotePushNotifToken = null;

	/**
	 * Callback mode: EXECUTE_CALLBACK_NONE (0) runs callbacks at once, EXECUTE_CALLBACK_ALL (-1)
	 * drains the whole queue, and a positive n caps each ExecuteCallbacks call at n.
	 */
	private final int callbacksCount;
	private final @Nullable Queue<Runnable> callbacksQueue;

	private boolean chinaBuildFlag = false;

	private Communicator communicator = null;
	private Privacy privacy = null;

	private final @NonNull Activity activity;
	private final @NonNull EMarket marketType;

	private AdSystem(final @NonNull Activity activity, final @Nullable PermissionRequest.DialogListener permissionDialogListener, final @NonNull EMarket marketType, final int executeCallbacken, final boolean skipPrivacyInit) {
		this.callbacksCount = executeCallbacken;
		this.activity = activity;
		this.marketType = marketType;

		// The queue exists only when callbacks are deferred. AddCallback and ExecuteCallbacks
		// check callbacksCount before touching it.
		this.callbacksQueue = executeCallbacken != EXECUTE_CALLBACK_NONE?new LinkedList<>():null;

		// Assigned before Provider and Privacy setup, so code reached from them can already call
		// GetInstance.
		AdSystem.instance = this;

		Provider.RegisterDefault();

		this.privacy = new Privacy();
		this.privacy.SetPermissionDialogListener(permissionDialogListener);

		// When skipped, the Privacy object still exists, so SetPermissionDialogListener and
		// GetPrivacy keep working.
		if (!skipPrivacyInit) {
			this.privacy.Initialize();
		}
	}

	/**
	 * Creates new AdSystem instance.
	 * @param activity for which the AdSystem is to be created
	 * @param marketType type of application's market (Google or Amazon)
	 * @param executeCallback callbacks mode
	 * @return instance of AdSystem
	 */
	public static @NonNull AdSystem CreateAdSystemInstance(final @NonNull Activity activity, final @NonNull EMarket marketType, final int executeCallback) {
		return new AdSystem(activity, null, marketType, executeCallback, false);
	}

	/**
	 * Creates new AdSystem instance.
	 * @param activity for which the AdSystem is to be created
	 * @param marketType type of application's market (Google or Amazon)
	 * @param executeCallback callbacks mode
	 * @param skipPrivacyInit do not initialize Privacy module
	 * @return instance of AdSystem
	 */
	public static @NonNull AdSystem CreateAdSystemInstance(final @NonNull Activity activity, final @NonNull EMarket marketType, final int executeCallback, final boolean skipPrivacyInit) {
		return new AdSystem(activity, null, marketType, executeCallback, skipPrivacyInit);
	}
	
	/**
	 * Creates new AdSystem instance.
	 * @param activity for which the AdSystem is to be created
	 * @param permissionDialogListener permission dialog listener
	 * @param marketType type of application's market (Google or Amazon)
	 * @param executeCallback callbacks mode
	 * @return instance of AdSystem
	 */
	public static AdSystem CreateAdSystemInstance(final @NonNull Activity activity, final @Nullable PermissionRequest.DialogListener permissionDialogListener, final EMarket marketType, int executeCallback) {
		return new AdSystem(activity, permissionDialogListener, marketType, executeCallback, false);
	}

	/**
	 * Creates new AdSystem instance.
	 * @param activity for which the AdSystem is to be created
	 * @param permissionDialogListener permission dialog listener
	 * @param marketType type of application's market (Google or Amazon)
	 * @param executeCallback callbacks mode
	 * @param skipPrivacyInit do not initialize Privacy module
	 * @return instance of AdSystem
	 */
	public static AdSystem CreateAdSystemInstance(final @NonNull Activity activity, final @Nullable PermissionRequest.DialogListener permissionDialogListener, final EMarket marketType, int executeCallback, boolean skipPrivacyInit) {
		return new AdSystem(activity, permissionDialogListener, marketType, executeCallback, skipPrivacyInit);
	}

	/**
	 * Checks if an AdSystem instance already has been created.
	 * @return true if created, false otherwise
	 */
	public static boolean IsCreated() {
		return AdSystem.instance != null;
	}

	/**
	 * Notifies all AdSystem listeners about onCreate Activity event. Should be called from Activity onCreate method.
	 * @param activity parent activity for running AdSystem
	 * @param savedInstanceState state of Activity before destruction
	 */
	public static void OnCreate(final Activity activity, final Bundle savedInstanceState) {
		// Before creation, listeners are not notified, but the launch intent's deep link is still
		// forwarded.
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnCreate();
			}
		});
		
		Intent intent = activity.getIntent();
		// getData() may be null when the intent carries no URI; it is passed on unchanged.
		if(intent != null) PassDeepLinkToAdjust(intent.getData(), activity.getApplicationContext());
	}

	/**
	 * Notifies all AdSystem listeners about onStart Activity event. Should be called from Activity onStart method.
	 * @param activity parent activity for running AdSystem
	 */
	public static void OnStart(final Activity activity) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnStart();
			}
		});
	}

	/**
	 * Notifies all AdSystem listeners about onResume Activity event. Should be called from Activity onResume method.
	 * @param activity parent activity for running AdSystem
	 */
	public static void OnResume(final Activity activity) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnResume();
			}
		});
	}

	/**
	 * Notifies all AdSystem listeners about onOnStop Activity event. Should be called from Activity onStop method.
	 * @param activity parent activity for running AdSystem
	 */
	public static void OnStop(Activity activity) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnStop();
			}
		});
	}

	/**
	 * Notifies all AdSystem listeners about onPause Activity event. Should be called from Activity onPause method.
	 * @param activity parent activity for running AdSystem
	 */
	public static void OnPause(Activity activity) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnPause();
			}
		});
	}
	
	/**
	 * Notifies all AdSystem listeners about onDestroy Activity event. Should be called from Activity onDestroy method.
	 * @param activity parent activity for running AdSystem
	 */
	public static void OnDestroy(Activity activity) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnDestroy();
			}
		});
	}
	
	/**
	 * Notifies AdSystem about onNewIntent Activity event. Should be called from Activity onNewIntent method.
	 * @param activity parent activity for running AdSystem
	 * @param intent incoming intent
	 */
	public static void OnNewIntent(Activity activity, Intent intent) {
		// Forwards only the deep link and notifies no listeners. The activity must be non-null
		// because its context is read.
		if(intent != null) PassDeepLinkToAdjust(intent.getData(), activity.getApplicationContext());
	}

	/**
	 * Notifies all AdSystem listeners about onActivityResult Activity event. Should be called from Activity onActivityResult method.
	 * @param activity parent activity for running AdSystem
	 * @param requestCode activitys request code
	 * @param resultCode result of activity
	 * @param data data recieved from activity
	 */
	public static void OnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		if(AdSystem.IsCreated()) AdSystem.GetInstance().ForEachListener(new Utils.SimpleAction<AdSystem.IAdSystemNotification>() {
			@Override
			public void simplePerform(AdSystem.IAdSystemNotification listener) {
				listener.OnActivityResult(requestCode, resultCode, data);
			}
		});
	}
	
	public static void OnDeepLinkActivated(Activity activity, String url) {
		if (activity != null && url != null) {
			Uri uri = Uri.parse(url);
			PassDeepLinkToAdjust(uri, activity);
		}
	}
	
	public void AddListener(@NonNull IAdSystemNotification listener) {
		synchronized(listeners) {
			listeners.add(new WeakReference<>(listener));
		}
	}

	public void RemoveListener(@NonNull final IAdSystemNotification listener) {
		synchronized(listeners) {
			// Listeners are matched by reference identity, not equals().
			Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
				@Override
				public boolean perform(IAdSystemNotification element) {
					return element == listener;
				}
			});
		}
	}
	
	/**
	 * Works on a snapshot so listeners can add or remove listeners while being notified, and the
	 * lock is not held during calls out. Entries returned by Utils.ForEach are then removed from
	 * the live set.
	 */
	private void ForEachListener(final Utils.Action<IAdSystemNotification> action) {
		Set<WeakReference<IAdSystemNotification>> listenersCopy;
		synchronized(listeners) {
			listenersCopy = new HashSet<>(listeners);
		}
		Set<WeakReference<IAdSystemNotification>> invalid = Utils.ForEach(listenersCopy, action);
		synchronized(listeners)
		{
			listeners.removeAll(invalid);
		}
	}

	public void SetBannersLayout(LinearLayout layout) {
		this.bannersLayout = layout;
	}

	public void SetRootView(RelativeLayout root) {
		this.rootView = root;
	}		

	/**
	 * Get instance of AdSystem.
	 * @return instance of AdSystem
	 */
	@CheckResult
	@NonNull
	@Keep
	public static AdSystem GetInstance() {
		// JUnit's Assert throws AssertionError whether or not JVM assertions are enabled, so
		// calling this before creation always throws.
		Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
		return instance;
	}
	
	/**
	 * Executes previously configured amount of callbacks. See {@link AdSystem#CreateAdSystemInstance}. method. If {@link AdSystem#EXECUTE_CALLBACK_ALL} was passed - executes all delayed callback calls.
	 * @return number of callbacks executed
	 */
	@Keep
	public int ExecuteCallbacks() {
		if(callbacksCount == EXECUTE_CALLBACK_NONE) {
			Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
			return EXECUTE_CALLBACK_NONE;
		}

		Assert.assertNotNull(callbacksQueue);

		int callbacksToExecute;

		synchronized (callbacksQueue) {
			// The queue size is read once. For example, with a cap of 3: five queued runs 3 and
			// one queued runs 1. With -1, all five run. Callbacks queued while this loop runs wait
			// for the next call.
			callbacksToExecute = Math.min(callbacksQueue.size(), callbacksCount == -1?callbacksQueue.size():callbacksCount);
		}

		final int executedCount = callbacksToExecute;

		for (; callbacksToExecute > 0; callbacksToExecute--) {
			Runnable currentCallback;

			synchronized (callbacksQueue) {
				currentCallback = callbacksQueue.poll();
			}

			try {
				// A throwing callback is logged and skipped; the remaining callbacks still run,
				// and it still counts in the returned total.
				currentCallback.run();
			} catch (Throwable e) {
				if(IsInDebugMode()) Log.e("AdSystem", "Exception while executing callback!");
				e.printStackTrace();
			}
		}

		// Counts callbacks attempted, including those that threw.
		return executedCount;
	}

	public enum EMarket {
		GOOGLE,
		AMAZON,
	}
	
	/**
	 * Gets the current version of AdSystem
	 * @return current version string
	 */
	@Keep
	public String GetVersion() {
		return Version.GetVersion();
	}

	
	/**
	 * Set player ID. Used mostly by ads networks for targeting and identifying ad impressions.
	 * @param id player ID
	 */
	@Keep
	public void SetPlayerId(@Nullable final String id) {
		Log.d("AdSystem", "SetPlayerId: Updated player ID to \"" + id + "\".");

		playerId = id;

		// Listeners are notified even when the id is null.
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnPlayerIdSet(id);
			}
		});
	}

	/**
	 * Set player ID for specific provider.
	 * @param id - player ID
	 * @param provider - one of {@link com.obvovel.adsystem.Parameters.EProviders} IDs.
	 */
	@Keep
	public void SetPlayerIdForProvider(final String id, int provider) {
		Provider.SetPlayerIdForProvider(id, Parameters.EProviders.fromInt(provider));
	}

	/**
	 * Sets device token for push notifications from external sources.
	 * @param token remote push notification token
	 */
	@Keep
	public void SetRemotePushNotificationsToken(@Nullable final String token) {
		remotePushNotifToken = token;

		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnRemotePushNotificationsTokenSet(token);
			}
		});
	}

	/**
	 * Configures application to work in China.
	 */
	@Keep
	public void SetChinaBuildFlag() {
		// One-way: nothing here clears the flag.
		chinaBuildFlag = true;
	}

	/**
	 * Checks in AdSystem is configured to work in China.
	 * @return {@code true} if AdSystem was configured for China build.
	 */
	public boolean IsChinaBuildFlagSet() {
		return chinaBuildFlag;
	}

	/**
	 * Get current set player ID.
	 * @return player ID or {@code null} if not set
	 */
	@CheckResult
	public @Nullable String GetPlayerId() {
		return playerId;
	}

	/**
	 * Get last set remote push notif ID.
	 * @return remote push ID or {@code null} if not set
	 */
	@CheckResult
	public @Nullable String GetRemotePushNotificationsToken() {
		return remotePushNotifToken;
	}

	public void SetCommunicator(final Communicator comm) {
		this.communicator = comm;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnCommunicatorCreated(comm);
			}
		});
	}

	public Communicator GetCommunicator() {
		return this.communicator;
	}

	/**
	 * Checks if application was configured to run in test mode.
	 * @return {@code true} if Test Mode is enabled, {@code false} otherwise.
	 */
	public boolean IsTestMode() {
		// False until SetCommunicator has been called with a non-null communicator.
		if(this.communicator != null) {
			return this.communicator.IsTestMode();
		}

		return false;
	}
	
	@CheckResult
	public @NonNull Activity GetActivity() {
		return activity;
	}
	
	@CheckResult
	public @Nullable LinearLayout GetBannersLayout() {
		return bannersLayout;
	}

	@CheckResult
	public @Nullable RelativeLayout GetRootView() {
		return rootView;
	}
	
	/**
	 * Checks if application was configured in debug mode using {@code android:debuggable} tag.
	 * @return {@code true} if debug mode is enabled, {@code false} otherwise.
	 */
	@CheckResult
	public boolean IsInDebugMode() {
		// Reflects android:debuggable from the manifest, not the build type of this library.
		return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Sets listener for user permissions approval for collecting data. See {@link PermissionRequest.DialogListener}.
	 * @param permissionDialogListener instance that will respond to AdSystem privacy requests
	 */
	@Keep
	public void SetPermissionDialogListener(@Nullable final PermissionRequest.DialogListener permissionDialogListener) {
		privacy.SetPermissionDialogListener(permissionDialogListener);
	}

	/**
	 * Adds callback to AdSystem queue. It will be executed next time {@link AdSystem#ExecuteCallbacks()} is called.
	 * @param callback instance of {@link Runnable} to run
	 * @return true if callback was added to AdSystem queue, false if queue is disabled
	 */
	public boolean AddCallback(final @NonNull Runnable callback) {
		// In immediate mode the callback runs synchronously on the caller's thread and the result
		// is false even though it ran. Exceptions are logged, never rethrown.
		if(callbacksCount != EXECUTE_CALLBACK_NONE) {
			Assert.assertNotNull(callbacksQueue);

			synchronized (callbacksQueue) {
				return callbacksQueue.offer(callback);
			}
		} else {
			try {
				callback.run();
			} catch (Throwable e) {
				if (IsInDebugMode()) Log.e("AdSystem", "Exception while execting callback!");
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Get instance of {@link Privacy} module.
	 * @return {@link Privacy} module
	 */
	@Keep
	public Privacy GetPrivacy() {
		return this.privacy;
	}

	/**
	 * Initializes provider with given ID.
	 * @param id ID of provider to initialize
	 */
	@Keep
	public void InitDelayedProvider(final int id) {
		// Both sides go through fromInt, so providers are matched by enum value. Every matching
		// provider gets Init.
		final Parameters.EProviders delayedProviderEnum = Parameters.EProviders.fromInt(id);

		Provider.ForEach(new Utils.SimpleAction<Provider>() {
			@Override
			public void simplePerform(Provider element) {
				if (Parameters.EProviders.fromInt(element.GetId()) == delayedProviderEnum) element.Init();
			}
		});
	}

	/**
	 * Interface for components listening to {@link AdSystem} onActivity* events.
	 */
	public interface IAdSystemNotification {
		/**
		 * Every method has an empty default, so implementers override only the events they need.
		 */
		default void OnCommunicatorCreated(Communicator communicator){};
		default void OnCreate(){};
		default void OnStart(){};
		default void OnResume(){};
		default void OnStop(){};
		default void OnPause(){};
		default void OnDestroy(){};
		default void OnActivityResult(int requestCode, int resultCode, Intent data){};
		default void OnPlayerIdSet(final String playerId) {}
		default void OnRemotePushNotificationsTokenSet(final String remotePushNotifToken) {}
	}

	/**
	 * Executes all delayed callbacks in queue.
	 */
	public static final int EXECUTE_CALLBACK_ALL = -1;

	/**
	 * Disables delayed callbacks feature. All callbacks will be executed immediately. See {@link AdSystem#AddCallback(Runnable)}.
	 */
	public static final int EXECUTE_CALLBACK_NONE = 0;

	public EMarket GetMarketType() {
		return this.marketType;
	}
	
	/**
	 * Reflection failures such as a missing method or constructor are printed and swallowed, so
	 * deep-link handling never throws to the caller.
	 */
	private static void PassDeepLinkToAdjust(Uri uri, Context context) {
		Class<Adjust> adjustClass = null;
		try {
			adjustClass = Adjust.class;
		}
		catch (Exception e) {}
		
		if (adjustClass != null) {
			try {
				// For a static method the receiver passed to invoke is ignored.
				adjustClass.getMethod("processDeeplink", AdjustDeeplink.class, Context.class).invoke(adjustClass, AdjustDeeplink.class.getConstructor(Uri.class).newInstance(uri), context);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
