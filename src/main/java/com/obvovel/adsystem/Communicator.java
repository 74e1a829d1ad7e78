/*
 * Coordinates an ad SDK's traffic with its server. It builds default request fields about the
 * device, settles on one device id from the IMEI, Android id or advertising id, and runs a
 * repeating refresh that gathers query fields from registered modules, sends them through a single
 * session and hands the parsed response back to modules and listeners. Shared state lives in the
 * moduleStatus flag set under lock. Start only takes effect after device-id settling adds
 * INITIALISED; before that it records INITIATED so that NewDeviceIdGenerated calls Start later.
 * PAUSED holds refreshes back until OnStart, and HAS_INTERNET_CONNECTION gates each one. Every
 * accepted response is saved to the activity's preferences so that late modules and the next Start
 * can replay it.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class Communicator {
    @NonNull
    private static final String TAG = "AdSystem: Communicator";
    /**
     * Integer ids for module kinds, numbered 0 to 11, with MODULES_COUNT one past the last.
     */
    protected static final Integer MODULE_DLC = 0;
    protected static final Integer MODULE_OFFERS = 1;
    protected static final Integer MODULE_POINTS = 2;
    protected static final Integer MODULE_BANNERS = 3;
    protected static final Integer MODULE_OFFERWALLS = 4;
    protected static final Integer MODULE_INTERSTITIALS = 5;
    protected static final Integer MODULE_NORDCURRENTINTERSTITIALS = 6;
    protected static final Integer MODULE_NORDCURRENTOFFERWALL = 7;
    protected static final Integer MODULE_ADVERTISERS = 8;
    protected static final Integer MODULE_EVENTS = 9;
    protected static final Integer MODULE_SAVES = 10;
    protected static final Integer MODULE_FRIENDS = 11;
    protected static final Integer MODULES_COUNT = 12;

    @NonNull
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
        public void OnCreate() {}
        public void OnDestroy() {}

        // notifyAll wakes any refresh thread blocked in RefreshSession while paused. A new refresh
        // is forced only when the communicator is started and PAUSED was actually present, meaning
        // this is a return from OnStop.
        public void OnStart() {
            synchronized (lock) {
                lock.notifyAll();
                boolean wasPaused = moduleStatus.remove(ModuleStatus.PAUSED);
                if (!moduleStatus.contains(ModuleStatus.STARTED) || !wasPaused)
                    return;
            }
            // Runs outside the synchronized block. add=true bypasses the pending-task cap, so a
            // refresh is scheduled even if a paused task is still counted.
            AddRefreshTask(0, true, false);
        }
        // Once PAUSED is set, HasFocus returns false and the next RefreshSession waits on lock.
        public void OnStop() {
            synchronized (lock) {
                moduleStatus.add(ModuleStatus.PAUSED);
            }
        }

        // Re-registering and then re-reading the state catches connectivity changes that happened
        // while the receiver was off.
        public void OnResume() {
            RegisterNetworkStatusListener();
            UpdateNetworkStatus();
        }

        public void OnPause() {
            UnregisterNetworkStatusListener();
        }

        public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

        public void OnPlayerIdSet(String playerId) {}

        public void OnRemotePushNotificationsTokenSet(String remotePushId) {}
    };

    @NonNull
    private final Privacy.IPrivacy privacyListener = new Privacy.IPrivacy() {
        public void OnGDPRConsentInfoLoaded() {}

        public void OnGDPRConsentPopupClosed() {}

        // The advertising id arrives as a candidate of the IDFA kind.
        public void OnAdvertisingIdReceived() {
            NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
        }

        // Device fields are re-applied here because the constructor may have read Device values
        // before device info was ready. The Android id is then offered again with those values in
        // place.
        public void OnDeviceInfoInitialized() {
            JSONObject device = new JSONObject();
            PopulateRequestWithDeviceData(device);
            Request.Data.ApplyDefaultData(device);
            NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);
        }
    };

    @NonNull
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        // Fires for the CONNECTIVITY_ACTION filter set in RegisterNetworkStatusListener.
        public void onReceive(Context context, Intent intent) { UpdateNetworkStatus(); }
    };

    /**
     * These flags are combined in one EnumSet rather than forming a single state, so STARTED,
     * PAUSED and HAS_INTERNET_CONNECTION can be present together.
     */
    public enum ModuleStatus {
        STOPPED,
        INITIALISED,
        INITIATED,
        STARTED,
        PAUSED,
        TEST_MODE,
        CANCELED_REFRESH,
        HAS_INTERNET_CONNECTION,
        REGISTERED_TO_NETWORK_LISTENER,
    }

    /**
     * Bit values 0, 1, 2 and 4, so several kinds can be ORed into one long, as deviceIdStatus
     * does.
     */
    public enum DeviceIdFlag {
        DEVICE_ID_NONE(0),
        DEVICE_ID_IMEI(1),
        DEVICE_ID_AID(1 << 1),
        DEVICE_ID_IDFA(1 << 2);

        private final long mValue;

        DeviceIdFlag(long mValue) {
            this.mValue = mValue;
        }

        public long value() {
            return mValue;
        }

        @CheckResult
        public static boolean hasFlag(long value, @NonNull DeviceIdFlag flag) {
            // True only when every bit of flag is set. For example, value 6 (AID|IDFA) with IMEI
            // gives 6 & 1 = 0, which is false. DEVICE_ID_NONE has value 0, so it always tests
            // true.
            return (value & flag.value()) == flag.value();
        }
    }

    /**
     * Bitmask of the id kinds whose gathering has finished during this run, whether or not an id
     * was found.
     */
    private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();
    /**
     * The server "Stamp" of the latest accepted response. A response with a smaller stamp is
     * rejected as stale.
     */
    private long currentStamp = 0;
    /**
     * elapsedRealtime in milliseconds at the moment currentStamp was accepted. GetServerTime uses
     * it to advance the stamp.
     */
    private long stampUpdate = 0;
    /**
     * Number of refresh tasks scheduled but not yet finished, read and changed only under lock.
     */
    private int refreshTaskCount = 0;
    /**
     * Pre-incremented for each request, so the first request uses 1. Index 0 is left to mean "no
     * request", as RefreshFail treats it.
     */
    private int nextRefreshIndex = 0;
    /**
     * DeviceIdFlag value of the chosen id kind, loaded from preferences. 0 means no kind has been
     * chosen yet.
     */
    private long deviceIdType = 0;

    /**
     * Replaced as a whole by UpdateTriedObvovelGames and never changed in place.
     */
    @NonNull private List<String> triedObvovelGames = new ArrayList<>();
    @NonNull private final Object triedObvovelGamesLock = new Object();

    /**
     * The caller's map itself. SetLanguage writes the language back into it.
     */
    @NonNull final Map<Integer, Object> parameters;
    @NonNull private String deviceId;
    /**
     * Held weakly, so a module can be collected without RemoveModule. GetModule skips cleared
     * references.
     */
    @NonNull private final List<WeakReference<Module>> modules = new ArrayList<>();
    @NonNull private final WeakReference<AdSystem> adSystem;
    @NonNull private final Connection connection;
    @NonNull private final Session session;

    /**
     * Guards moduleStatus and refreshTaskCount, and is also the wait/notify monitor used for
     * pausing.
     */
    @NonNull private final Object lock = new Object();
    /**
     * Serializes NewDeviceIdGenerated, which is called from the constructor, privacy callbacks and
     * permission callbacks.
     */
    @NonNull private final Object deviceIdGeneratedLock = new Object();

    /**
     * Read and written under lock. Release replaces it with a fresh set.
     */
    private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);

    @CheckResult
    public boolean HasFocus() {
        synchronized (lock) {
            return !moduleStatus.contains(ModuleStatus.PAUSED);
        }
    }

    @NonNull private final Delegates<ICommunicator> listeners = new Delegates<>();

    @Keep
    public interface ICommunicator {
        default void OnCommunicatorDeviceIdLoaded() {}
        default void OnCommunicatorResponseReceived() {}

        default void OnCommunicatorResponseReceiveFailed() {}

        default void OnTestModeChanged(boolean inTestMode) {}
    }

    /**
     * Shared by PushTask and AddRefreshTask. Both check isShutdown before scheduling because
     * Release calls shutdownNow.
     */
    @NonNull private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    /**
     * The delay is in milliseconds. Catching here lets a failure be logged at DETAILED level;
     * otherwise the exception would only be held by the discarded future.
     */
    public void PushTask(@NonNull final Runnable task, long milis) {
        if (executor.isShutdown())
            return;

        executor.schedule(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                        Log.e(TAG, "Exception while performing task");
                        e.printStackTrace();
                    }
                }
            }
        }, milis, TimeUnit.MILLISECONDS);
    }

    /**
     * A module that joins after Start is brought up to date at once: it gets the language first,
     * then Start, then a replay of the cached response.
     */
    public void SetModule(@NonNull Module module) {
        modules.add(new WeakReference<>(module));

        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, module.GetName() + " module now connected to AdSystem");
        }

        // Passes the language stored under COMMUNICATOR_LANGUAGE, which is the key SetLanguage writes.
        module.OnLanguageChanged((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

        // STARTED is read under lock, and module code then runs after the lock is released.
        boolean started;
        synchronized (lock) {
            started = moduleStatus.contains(ModuleStatus.STARTED);
        }
        if (started) {
            module.Start();
            // Before the first response there is nothing cached to replay.
            final JSONObject lastResponseJson = GetLastResponseJson();
            if (lastResponseJson != null)
                module.RefreshFromCache(lastResponseJson, GetLastResponseSaveTime(), GetLastResponseUpdateTime());
        }
    }

    /**
     * Matches by identity and removes only the first match.
     */
    public void RemoveModule(@NonNull Module module) {
        for (int i = 0; i < modules.size(); i++) {
            if (modules.get(i).get() == module) {
                modules.remove(i);
                if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.w(TAG, module.GetName() + " module now disconnected from AdSystem");
                }
                break;
            }
        }
    }

    // Start/Stop
    @Keep
    public Communicator(@Nullable ICommunicator listener, @NonNull final Map<Integer, Object> params) {
        // The initial listener is added before anything can fire events.
        listeners.AddThreadSafe(listener);

        parameters = params;
        AdSystem system = AdSystem.GetInstance();
        adSystem = new WeakReference<>(system);

        // The stashed id and type must be loaded before any NewDeviceIdGenerated call, since that
        // method compares incoming kinds with deviceIdType.
        deviceId = GetDeviceIdFromStash();
        deviceIdType = GetDeviceIdTypeFromStash();

        // Base fields for every request. "cm" is "ss", the same command RefreshSession sends.
        JSONObject baseObject = new JSONObject();
        Utils.JSONPut(baseObject, "cm", "ss");
        Utils.JSONPut(baseObject, "app", params.get(Parameters.EKey.COMMUNICATOR_APP_ID));
        String manufacturer = Build.BRAND;
        Utils.JSONPut(baseObject, "br", manufacturer);
        Utils.JSONPut(baseObject, "av", Build.VERSION.RELEASE);
        String model = Build.MODEL;
        Utils.JSONPut(baseObject, "pm", model);
        Utils.JSONPut(baseObject, "device", manufacturer + " " + model);
        Utils.JSONPut(baseObject, "v", "2"); // request version
        Utils.JSONPut(baseObject, "lang", params.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
        Utils.JSONPut(baseObject, "clientVersion", Version.GetVersion());

        PopulateRequestWithDeviceData(baseObject);
        // Reset with the full base object. Later code in this class passes only the changed fields
        // to ApplyDefaultData.
        Request.Data.ResetDefaultData(baseObject);

        // Registered once the stashed device id and the request defaults are in place: an
        // advertising id received earlier is reported at once, and must find both.
        system.GetPrivacy().AddListener(privacyListener, false);

        try {
            Connection._urls = new URL[]{ new URL("https://server1.ads.example/UDS/update_hd.php") };
        } catch (MalformedURLException e) {}

        // Both statics are set before the Connection is built.
        Connection._key = (String)params.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);
        connection = new Connection();
        session = connection.OpenSession();

        session.SetListener(new Session.Listener() {
            public void OnSessionUpdated(@NonNull String result, @Nullable final Object key) {
                // The key is the refreshIndex that RefreshSession passed to session.Request. A
                // missing key becomes 0, so RefreshFail notifies no module.
                final int refreshIndex = (key == null) ? 0 : (int) key;
                final JSONObject json = Utils.JSONParse(result);
                // An unparsable body counts as a failure and schedules a retry in 60 seconds.
                if (json == null) {
                    RefreshFail(refreshIndex, true);
                    return;
                }

                long stamp = json.optLong("Stamp");
                // For example, with currentStamp 1000 a response stamped 990 is rejected, while an
                // equal stamp is accepted. A missing Stamp reads as 0, so it is rejected once any
                // stamp has been accepted.
                if (currentStamp > stamp) {
                    RefreshFail(refreshIndex, true);
                    return;
                }

                currentStamp = stamp;
                stampUpdate = SystemClock.elapsedRealtime();

                // Test mode and the tried-games list are updated before modules see the response,
                // so modules reading them get the new values.
                UpdateTestModeStatus(json);
                UpdateTriedObvovelGames(json);

                Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
                    public void simplePerform(@NonNull Module module) {
                        module.Refresh(refreshIndex, json);
                    }
                });

                listeners.ForEach(new Delegates.Action<ICommunicator>() {
                    public void perform(@NonNull ICommunicator listener) {
                        listener.OnCommunicatorResponseReceived();
                    }
                });

                // Seconds until the next refresh, 60 if absent. fromSession=true still schedules
                // when one task is counted, since the task that sent this request may not have
                // finished yet.
                long refreshTime = Utils.OptLongFormJson(json, "Refresh", 60 /*default refresh time in seconds*/);
                AddRefreshTask(refreshTime, false, true);

                //save last query
                synchronized (lock) {
                    // Saves the body, the elapsedRealtime of acceptance and the wall-clock time,
                    // which GetLastResponse and the two Get…Time helpers read back.
                    AdSystem ads = adSystem.get();
                    if (ads != null) {
                        Activity activity = ads.GetActivity();
                        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("AdSystemResponse", json.toString());
                        editor.putLong("AdSystemResponseUpTime", stampUpdate);
                        editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            }

            public void OnSessionFailed(@NonNull Error errorCode, @Nullable final Object key) {
                final int refreshIndex = (key == null) ? 0 : (int) key;
                RefreshFail(refreshIndex, true);
            }
        });
        // -1 is passed when no retry count was configured.
        Integer retries = (Integer) params.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
        session.SetRetryCount((retries == null)? -1: retries);

        // The Android id is the first candidate offered. If the stash already chose the AID kind,
        // this sets INITIALISED straight away.
        NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

        system.GetPrivacy().RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
            public void run() {
                try {
                    AdSystem ads = adSystem.get();
                    if (ads != null) {
                        Activity activity = ads.GetActivity();
                        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        Location location = null;

                        // Either fine or coarse permission is enough to read the last known
                        // location.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            Criteria crit = new Criteria();
                            String provider = lm.getBestProvider(crit, false);
                            location = lm.getLastKnownLocation(provider);

                            // Coordinates are sent as strings under "xx" and "yy", merged into the
                            // default request data.
                            JSONObject coordinates = new JSONObject();
                            Utils.JSONPut(coordinates, "xx", String.valueOf(location.getLatitude()));
                            Utils.JSONPut(coordinates, "yy", String.valueOf(location.getLongitude()));
                            Request.Data.ApplyDefaultData(coordinates);
                        }
                    }
                } catch (Exception e) {
                    if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                        Log.e("AdSystem: Device", "Error getting coordinates (" + e.getMessage() + ")");
                }
            }
        }, null);

        // Both the error path and the denied path report a null IMEI. This still marks IMEI
        // gathering as finished, which the AID and IDFA branches wait for before an id can be
        // generated.
        system.GetPrivacy().RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable() {
            public void run() {
                try {
                    AdSystem ads = adSystem.get();
                    if (ads != null) {
                        Activity activity = ads.GetActivity();
                        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        String imei = Device.IMEI = telephonyManager.getDeviceId();
                        NewDeviceIdGenerated(imei, DeviceIdFlag.DEVICE_ID_IMEI);
                    } else {
                        // Routes a lost AdSystem into the catch, so a null IMEI is still reported.
                        throw new NullPointerException();
                    }
                } catch (Exception e) {
                    if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                        Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
                    NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
                }
            }
        }, new Runnable() {
            public void run() {
                NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
            }
        });

        system.SetCommunicator(this);
        system.AddListener(adsystemService);
        system.GetPrivacy().SetAdSystemParameters(params);
        // parameters is the same map as params, so this returns at its early check when a language
        // was given.
        SetLanguage((String) params.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

        // Registering and reading the state here sets HAS_INTERNET_CONNECTION before the first
        // RefreshSession checks it.
        RegisterNetworkStatusListener();
        UpdateNetworkStatus();
    }

    @Keep
    public void Release() {
        // The receiver is unregistered and the session cancelled before the flags are reset to
        // STOPPED and the pool is shut down.
        UnregisterNetworkStatusListener();
        session.Cancel();

        synchronized (lock) {
            moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
        }
        executor.shutdownNow();

        AdSystem adsystem = adSystem.get();
        if (adsystem != null)
            adsystem.RemoveListener(adsystemService);
        modules.clear();
    }

    /**
     * Has three outcomes: return if already started; record INITIATED and return if the device id
     * is not settled yet; otherwise mark STARTED and run the start-up work on the pool.
     */
    @Keep
    public void Start() {
        synchronized (lock) {
            if (moduleStatus.contains(ModuleStatus.STARTED))
                return;

            if (!moduleStatus.contains(ModuleStatus.INITIALISED)) {
                moduleStatus.add(ModuleStatus.INITIATED);
                return;
            }
            moduleStatus.add(ModuleStatus.STARTED);
        }

        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Starting session!");
        }

        PushTask(new Runnable() {
            public void run() {
                // The cached response is replayed so modules have data before the first refresh
                // returns.
                final long savedOn = GetLastResponseSaveTime();
                final long savedUptime = GetLastResponseUpdateTime();
                final JSONObject lastResponseJson = GetLastResponseJson();
                // Loading tried games from the cache lets WasObvovelGameTriedOnDevice answer
                // before any new response.
                UpdateTriedObvovelGames(lastResponseJson);

                Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
                    public void simplePerform(@NonNull Module module) {
                        module.Start();
                        if (lastResponseJson != null)
                            module.RefreshFromCache(lastResponseJson, savedOn, savedUptime);
                    }
                });
                // fromSession is false, so this schedules only when no refresh task is counted.
                AddRefreshTask(0, false, false);
            }
        }, 0);
    }

    // Getters

    @CheckResult
    @Keep
    public boolean IsTestMode() {
        synchronized (lock) {
            return moduleStatus.contains(ModuleStatus.TEST_MODE);
        }
    }

    @CheckResult
    @Keep
    public boolean IsConnected() {
        synchronized (lock) {
            return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
        }
    }

    @CheckResult
    @Keep
    public long GetTimeStamp() {
        return currentStamp;
    }

    /**
     * Adds whole seconds elapsed since the stamp was accepted. For example, stamp 1000 and 5500 ms
     * elapsed give 1000 + 5 = 1005; the division truncates. It returns 0 until a response is
     * accepted.
     */
    @CheckResult
    @Keep
    public long GetServerTime() {
        return (currentStamp == 0) ? 0 : currentStamp + (SystemClock.elapsedRealtime() - stampUpdate) / 1000;
    }

    @Keep
    @CheckResult
    @NonNull
    public String GetDeviceID() {
        return deviceId;
    }

    @Keep
    @CheckResult
    @Nullable
    public String GetLastResponse() {
        // Returns null when AdSystem is gone or nothing has been saved yet.
        AdSystem ads = adSystem.get();
        return (ads != null) ? ads.GetActivity().getPreferences(Context.MODE_PRIVATE).getString("AdSystemResponse", null) : null;
    }

    @CheckResult
    @Keep
    @Nullable
    public JSONObject GetLastResponseJson() {
        String lastResponse = GetLastResponse();
        return (lastResponse == null) ? null : Utils.JSONParse(lastResponse);
    }

    /**
     * Returns the list itself, not a copy. It stays consistent because updates replace the list
     * rather than change it.
     */
    @CheckResult
    @Keep
    @NonNull
    public List<String> GetObvovelGamesTriedOnDevice() {
        synchronized (triedObvovelGamesLock) {
            return triedObvovelGames;
        }
    }

    @CheckResult
    @Keep
    public boolean WasObvovelGameTriedOnDevice(String appId) {
        if (appId == null) {
            return false;
        }
        synchronized (triedObvovelGamesLock) {
            return triedObvovelGames.contains(appId);
        }
    }

    // Setters

    @Keep
    public void SetLanguage(@NonNull final String lang) {
        String oldValue = (String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
        // compareTo returning 0 means the strings are equal.
        if (oldValue != null && lang.compareTo(oldValue) == 0)
            return; // no need to redownload if language remain the same
        parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, lang);

        JSONObject data = new JSONObject();
        Utils.JSONPut(data, "lang", lang);
        Request.Data.ApplyDefaultData(data);

        PushTask(new Runnable() {
            public void run() {
                Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
                    public void simplePerform(@NonNull Module module) {
                        module.OnLanguageChanged(lang);
                    }
                });
            }
        }, 0);
    }

    // Misc

    @Keep
    public void ReportError(@NonNull String errorMsg, boolean waitForIt) {
        JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", "err");
        Utils.JSONPut(request, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
        Utils.JSONPut(request, "version", Device.APP_VERSION);
        Utils.JSONPut(request, "os", Build.VERSION.RELEASE);
        Utils.JSONPut(request, "device", Build.BRAND + " " + Build.MODEL);
        Utils.JSONPut(request, "msg", Base64.encode(errorMsg.getBytes()));
        Utils.JSONPut(request, "did", Device.DEVICE_ID);
        Utils.JSONPut(request, "aid", Device.ANDROID_ID);
        Utils.JSONPut(request, "idfa", Device.ADVERTISING_ID);

        Request r = connection.Request(new Request.Data(request, false));
        if (waitForIt)
            r.Sync();
        else
            r.Start();
    }

    /**
     * Linear search by name. Returns null when no live module has that name.
     */
    @Keep
    public Module GetModule(String name) {
        for (int index = 0; index < modules.size(); index++) {
            Module module = modules.get(index).get();
            if (module != null && module.GetName().equals(name))
                return module;
        }
        return null;
    }

    /**
     * waitForLoad picks Delegates.AddThreadSafe over Add.
     */
    @Keep
    public void AddListener(final ICommunicator listener, boolean waitForLoad) {
        if (waitForLoad)
            listeners.AddThreadSafe(listener);
        else
            listeners.Add(listener);
    }

    @Keep
    public void RemoveListener(final ICommunicator listener) {
        listeners.Remove(listener);
    }

    // Events and Delegates

    /**
     * New device id generating handling. A device id can be from type IMEI, Android Id or
     * Advertising id. In method will merge all of them together so the device id will not change
     *
     * @param deviceId Device ID string address
     * @param type Type of device id
     */
    private void NewDeviceIdGenerated(@Nullable String deviceId, @NonNull DeviceIdFlag type)     {
        /*
         * Each device id has type and will be checked
         */
        synchronized (deviceIdGeneratedLock)
        {
            // The stash is re-read on every call because an earlier call may have rewritten it
            // through StashDeviceId.
            String storedDeviceId = GetDeviceIdFromStash();
            long storedDeviceIdType = GetDeviceIdTypeFromStash();
            // A null id for the same kind as the stored one is replaced by the stored id. For
            // example, with a stashed IMEI "abc" of type 1 and phone-state permission denied, the
            // null IMEI becomes "abc".
            boolean sameType = type.value() == storedDeviceIdType;
            // Device id successfully get - there are two option for this:
            // 1 - It is a first time when we get it in some market
            // 2 - Marked can say that there is no IDFA or IMEI for current device. In such scenario, we will use stored device id
            deviceId = (storedDeviceIdType != DeviceIdFlag.DEVICE_ID_NONE.value() &&
                    !storedDeviceId.isEmpty() && deviceId == null && sameType) ? storedDeviceId : deviceId;
            // Set when enough kinds have finished to choose an id: IMEI alone, AID after IMEI, or
            // IDFA after both.
            boolean deviceIdGenerated = false;
            switch (type) {
                case DEVICE_ID_IMEI:
                    // IMEI gathering is finished, so the device id can be generated
                    if (deviceId != null) {
                        // An IMEI overrides any DEVICE_ID set earlier.
                        Device.IMEI = deviceId;
                        Device.DEVICE_ID = deviceId;

                        JSONObject delta = new JSONObject();
                        Utils.JSONPut(delta, "did", Device.DEVICE_ID);
                        Request.Data.ApplyDefaultData(delta);
                    }
                    deviceIdGenerated = true;
                    break;
                case DEVICE_ID_AID: {
                    if (deviceId != null) {
                        Device.ANDROID_ID = deviceId;
                        // DEVICE_ID keeps an IMEI that was set before.
                        Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;

                        JSONObject delta = new JSONObject();
                        Utils.JSONPut(delta, "did", Device.DEVICE_ID);
                        Utils.JSONPut(delta, "aid", Device.ANDROID_ID);
                        Request.Data.ApplyDefaultData(delta);
                    }

                    // Device id is generated from Android Id only once IMEI gathering has finished
                    deviceIdGenerated = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
                }
                break;
                case DEVICE_ID_IDFA: {
                    if (deviceId != null) {
                        Device.ADVERTISING_ID = deviceId;

                        JSONObject delta = new JSONObject();
                        Utils.JSONPut(delta, "idfa", Device.ADVERTISING_ID);
                        Request.Data.ApplyDefaultData(delta);
                    }
                    // Device id is generated only once both IMEI and Android Id gathering have finished
                    if (DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) &&
                            DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID)) {
                        deviceIdGenerated = true;
                    }
                }
                break;
            }

            // If the device id type is the same as last generated, add an INITIALIZED status
            boolean updateDeviceId = false;
            // The incoming kind matches the kind chosen in an earlier run, so it is adopted at
            // once. The stash is rewritten only when the value differs.
            if (deviceIdType == type.value())
            {
                if (!this.deviceId.equals(deviceId))
                {
                    // Last used device ID from SharedPrefs is not identical with current one
                    // so we should save the new one
                    StashDeviceId(deviceId, type.value());
                }

                // A null id is kept as "" so that deviceId stays non-null.
                this.deviceId = (deviceId == null) ? "" : deviceId;
                updateDeviceId = true;
                synchronized (lock) {
                    moduleStatus.add(ModuleStatus.INITIALISED);
                }
            }

            // Mark this device id type as gathered
            deviceIdStatus |= type.value();

            // If no device id type was chosen yet and the device id is generated,
            // AdSystem gets initialised
            boolean isInitiated;
            boolean isInitialised;
            synchronized (lock) {
                isInitiated = moduleStatus.contains(ModuleStatus.INITIATED);
                // Because of short-circuiting, INITIALISED is added only when an id is generated
                // and no kind has been chosen yet. add returns false if the flag was already
                // present, so this block runs at most once.
                isInitialised =
                        deviceIdGenerated &&
                                deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value() &&
                                moduleStatus.add(ModuleStatus.INITIALISED);
            }
            if (isInitialised)
            {
                String storedImei = Device.IMEI;
                String storedAndroidId = Device.ANDROID_ID;
                String storedAdvertisingId = Device.ADVERTISING_ID;

                // The priority is IMEI, then Android id, then advertising id. For example, a null
                // IMEI with Android id "x" picks AID. If all are null, deviceId and deviceIdType
                // stay as they were.
                if (storedImei != null)
                {
                    this.deviceId = storedImei;
                    this.deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
                } else if (storedAndroidId != null)
                {
                    this.deviceId = storedAndroidId;
                    this.deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
                } else if (storedAdvertisingId != null) {
                    this.deviceId = storedAdvertisingId;
                    this.deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
                }

                StashDeviceId(this.deviceId, this.deviceIdType);
                updateDeviceId = true;
            }

            // Update device id
            if (updateDeviceId)
            {
                // Store device id as static variable so it could be accessible to Providers
                Device.GENERATED_DEVICE_ID = this.deviceId;

                // Update Providers with new device id
                Provider.AnnounceGeneratedDeviceId(this.deviceId);

                listeners.ForEach(new Delegates.Action<ICommunicator>() {
                    public void perform(@NonNull ICommunicator listener) {
                        listener.OnCommunicatorDeviceIdLoaded();
                    }
                });
                // Start was requested before INITIALISED existed; calling it now completes the
                // deferred start. Start takes lock while deviceIdGeneratedLock is still held.
                if (isInitiated)
                {
                    Start();
                }
            }
        }
    }

    @NonNull
    private String GetDeviceIdFromStash()
    {
        // Returns "" when AdSystem is gone or no id is stored.
        String storedDeviceId = "";

        AdSystem adSystem = this.adSystem.get();
        if (adSystem != null)
        {
            Activity activity = adSystem.GetActivity();
            SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
            storedDeviceId = sharedPreferences.getString("AdSystemDeviceId", "");
        }

        return storedDeviceId;
    }

    private long GetDeviceIdTypeFromStash()
    {
        // 0 equals DEVICE_ID_NONE, so "nothing stored" reads as "no kind chosen".
        long storedDeviceIdType = 0;

        AdSystem adSystem = this.adSystem.get();
        if (adSystem != null)
        {
            Activity activity = adSystem.GetActivity();
            SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
            storedDeviceIdType = sharedPreferences.getLong("AdSystemDeviceIdType", 0L);
        }

        return storedDeviceIdType;
    }

    /**
     * Wall-clock milliseconds when the response was saved, 0 if unknown.
     */
    private long GetLastResponseSaveTime() {
        AdSystem adSystem = this.adSystem.get();
        if (adSystem != null) {
            return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseSavedOn", 0L);
        }

        return 0;
    }

    /**
     * elapsedRealtime at acceptance. That clock restarts at boot, so it is comparable with current
     * elapsedRealtime only within the same boot.
     */
    private long GetLastResponseUpdateTime() {
        AdSystem adSystem = this.adSystem.get();
        if (adSystem != null) {
            return adSystem.GetActivity().getPreferences(Context.MODE_PRIVATE).getLong("AdSystemResponseUpTime", 0L);
        }

        return 0;
    }

    private void StashDeviceId(@Nullable String deviceId, long type)
    {
        AdSystem adSystem = this.adSystem.get();
        if (adSystem == null)
            return;

        synchronized (lock)
        {
            Activity activity = adSystem.GetActivity();
            SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply writes to disk asynchronously; the in-memory preferences update immediately.
            editor.putString("AdSystemDeviceId", deviceId);
            editor.putLong("AdSystemDeviceIdType",type);
            editor.apply();
        }
    }

    // Refreshing thread

    @SuppressLint("UseSparseArrays")
    private void RefreshSession() {
        // Without a connection the refresh is dropped and CANCELED_REFRESH is set so OnConnect
        // restarts it. RefreshFail is called with index 0 and duplicate false, so no module is
        // told and no timed retry is queued.
        boolean cancelRefresh;
        synchronized (lock) {
            cancelRefresh = !moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
            if (cancelRefresh) {
                if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Cancel session: No internet connection!");
                }
                moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
            }
        }
        if (cancelRefresh) {
            RefreshFail(0 , false);
            return;
        }

        synchronized (lock) {
            // Blocks this pool thread while paused. OnStart's notifyAll wakes it, and the loop
            // re-checks the flag after each wake.
            while (moduleStatus.contains(ModuleStatus.PAUSED)) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }
        }

        final int refreshIndex = ++nextRefreshIndex;
        final boolean isTestMode = IsTestMode();

        JSONObject requestData = new JSONObject();
        // Every module writes its query fields into the same requestData, keyed by this refresh's
        // index.
        Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
            public void simplePerform(@NonNull Module module) {
                module.BuildRefreshQuery(refreshIndex, requestData, isTestMode);
            }
        });

        AddTestModeParametersToRequest(requestData);
        // Set after the modules run, so a module cannot change the command.
        Utils.JSONPut(requestData, "cm", "ss");
        session.Request(new Request.Data(requestData), refreshIndex);
    }

    /**
     * duplicate=true schedules a retry in 60 seconds. fromSession=true allows it while one refresh
     * is still counted.
     */
    private void RefreshFail(final int refreshIndex, boolean duplicate) {
        listeners.ForEach(new Delegates.Action<ICommunicator>() {
            public void perform(@NonNull ICommunicator listener) {
                listener.OnCommunicatorResponseReceiveFailed();
            }
        });

        // Index 0 is not tied to any module query, so modules are told only about real requests.
        if (refreshIndex != 0) {
            Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
                public void simplePerform(@NonNull Module module) {
                    module.RefreshFailed(refreshIndex);
                }
            });
        }
        if (duplicate) {
            AddRefreshTask(60, false, true);
        }
    }

    /**
     * The delay is in seconds, unlike PushTask. Unless add is set, a refresh is scheduled only
     * when no refresh task is counted, or at most one when called from a session callback. This
     * caps how many refreshes are pending; add forces one, as on resume from a pause. The count
     * is read and changed under the lock, since pool threads and callbacks do both at once.
     */
    private void AddRefreshTask(long timeOut, boolean add, boolean fromSession) {
        synchronized (lock) {
            // For example, with refreshTaskCount 1, a call with fromSession false schedules
            // nothing, while fromSession true schedules and raises the count to 2.
            if (add || refreshTaskCount <= (fromSession ? 1 : 0)) {
                ++refreshTaskCount;
                if (!executor.isShutdown()) {
                    executor.schedule(new Runnable() {
                        public void run() {
                            try {
                                RefreshSession();
                            } catch (Throwable e) {
                                if (LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                                    Log.e(TAG, "Exception while performing task");
                                    e.printStackTrace();
                                }
                            }
                            // The count is decremented after RefreshSession returns or throws, so
                            // the cap frees up either way.
                            synchronized (lock) {
                                --refreshTaskCount;
                            }
                        }
                    }, timeOut, TimeUnit.SECONDS);
                }
            }
        }
    }

    // Network

    private void UpdateNetworkStatus() {
        // Does nothing when AdSystem is gone.
        AdSystem adSystem = this.adSystem.get();
        if (adSystem == null)
            return;

        ConnectivityManager connectivityManager = (ConnectivityManager) adSystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean networkIsConnected = activeNetwork != null && activeNetwork.isConnected();
        boolean wasConnected = false;
        synchronized (lock) {
            // add and remove return true only when the flag actually changed, so wasConnected
            // means "state changed". For example, losing the network while connected removes the
            // flag and leads to OnDisconnect.
            wasConnected = networkIsConnected ? moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION) : moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
        }
        if (wasConnected) {
            boolean isConnected;
            synchronized (lock) {
                isConnected = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
            }
            if (isConnected) {
                OnConnect();
            } else {
                OnDisconnect();
            }
        }
    }

    private void RegisterNetworkStatusListener() {
        boolean succeed;
        synchronized (lock) {
            // The flag makes registration idempotent: a second call finds it already present and
            // returns.
            succeed = moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER);
        }
        if (!succeed) {
            return;
        }

        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Registering network status listener!");
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        AdSystem adSystem = this.adSystem.get();
        if (adSystem == null) {
            return;
        }

        adSystem.GetActivity().registerReceiver(networkStateReceiver, intentFilter);
    }

    private void UnregisterNetworkStatusListener() {
        boolean succeed;
        synchronized (lock) {
            succeed = moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER);
        }
        if (!succeed) {
            return;
        }

        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Unregistering network status listener!");
        }

        AdSystem adSystem = this.adSystem.get();
        if (adSystem == null) {
            return;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        try {
            adSystem.GetActivity().unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
        }
    }

    private void OnConnect() {
        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Connected to internet!");
        }

        boolean canceled;
        synchronized (lock) {
            // A restart happens only if a refresh was dropped for lack of connection; otherwise
            // the regular schedule continues.
            canceled = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
        }
        if (canceled) {
            if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Restarting session: Internet connection restored!");
            }

            AddRefreshTask(0, false, false);
        }
    }

    private void OnDisconnect() {
        if (LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Lost connection!");
        }
    }

    @CheckResult
    public boolean LogLevelEnabled(@NonNull Parameters.ELogLevels invokeeLogLevel) {
        Object value = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
        if (value == null || !(value instanceof Integer))
            return invokeeLogLevel.asInt() <= Parameters.ELogLevels.NONE.asInt();
        return invokeeLogLevel.asInt() <= (int)value;
    }

    @CheckResult
    @NonNull
    public Connection DefaultConnection() {
        return connection;
    }

    private void AddCallback(Runnable callback) {
        AdSystem adSys = adSystem.get();
        if (adSys == null) {
            return;
        }
        adSys.AddCallback(callback);
    }

    /**
     * A null response or a missing "DeviceApps" array gives an empty list, and null array entries
     * become "".
     */
    private void UpdateTriedObvovelGames(@Nullable JSONObject response) {
        List<String> apps = new ArrayList<>();
        if (response != null) {
            JSONArray deviceApps = response.optJSONArray("DeviceApps");
            if (deviceApps != null) {
                for (int i = 0; i < deviceApps.length(); i++) {
                    apps.add(deviceApps.optString(i, ""));
                }
            }
        }

        synchronized (triedObvovelGamesLock) {
            triedObvovelGames = apps;
        }
    }

    /**
     * Only the presence of "TestMode" counts; its value is ignored. IsTestMode re-enters lock,
     * which is reentrant, and listeners are called outside the lock only when the mode flips.
     */
    private void UpdateTestModeStatus(@NonNull JSONObject response) {
        boolean old, current;
        synchronized (lock) {
            old = IsTestMode();
            if (response.has("TestMode")) {
                moduleStatus.add(ModuleStatus.TEST_MODE);
            } else {
                moduleStatus.remove(ModuleStatus.TEST_MODE);
            }
            current = IsTestMode();
        }

        if (old != current) {
            boolean testModeStatus = current;
            listeners.ForEach(new Delegates.Action<ICommunicator>() {
                public void perform(@NonNull ICommunicator listener) {
                    listener.OnTestModeChanged(testModeStatus);
                }
            });
        }
    }

    /**
     * These fields are added only to requests sent in test mode.
     */
    private void AddTestModeParametersToRequest(@NonNull JSONObject request) {
        if (!IsTestMode()) {
            return;
        }

        AddExternalSdkVersionsToRequest(request);
        AddPlayerIdToRequest(request);
    }

    /**
     * Read from the properties file once, then reused.
     */
    private String firebaseAnalyticsVersion = null;

    private void AddExternalSdkVersionsToRequest(@NonNull JSONObject request) {
        JSONObject versions = new JSONObject();

        if (firebaseAnalyticsVersion == null)
            firebaseAnalyticsVersion = Utils.ReadPropertiesFile("firebase-analytics.properties").getProperty("version", "-");
        Utils.JSONPut(versions, "Firebase Analytics", firebaseAnalyticsVersion);

        Class<?> cls = null;
        try {
            cls = com.facebook.FacebookSdk.class;
            com.facebook.FacebookSdk instance = com.facebook.FacebookSdk.INSTANCE;
        } catch (Exception exception) {
            cls = null;
        }

        // The value is "-" when the class reference fails and "Unknown" when the reflective
        // getSdkVersion call fails or returns null.
        String facebook = "-";
        if (cls != null) {
            facebook = "Unknown";
            try {
                String value = (String) (cls.getMethod("getSdkVersion").invoke(null));
                if (value != null)
                    facebook = value;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        Utils.JSONPut(versions, "Facebook", facebook);

        Utils.JSONPut(request, "External SDK versions", versions);
    }

    private void AddPlayerIdToRequest(@NonNull JSONObject request) {
        String playerId = AdSystem.GetInstance().GetPlayerId();
        // Sends "-" when no player id is set.
        Utils.JSONPut(request, "Player ID", (playerId == null) ? "-" : playerId);
    }

    private void PopulateRequestWithDeviceData(@NonNull JSONObject baseObject)
    {
        Utils.JSONPut(baseObject, "cc", Device.NETWORK_COUNTRY_ISO);
        Utils.JSONPut(baseObject, "version", Device.APP_VERSION);
        Utils.JSONPut(baseObject, "vcode", String.valueOf(Device.APP_CODE));
        Utils.JSONPut(baseObject, "operatorName", Device.OPERATOR_NAME);
        Utils.JSONPut(baseObject, "lc", Device.LOCALE_COUNTRY); // Locale country
        Utils.JSONPut(baseObject, "ll", Device.LOCALE_LANG); // Locale lang
        Utils.JSONPut(baseObject, "rt", (Device.ROOTED ? "1" : "0")); // is rooted

        // Add alteration country
        String ac = Device.NETWORK_COUNTRY_ISO.equals("-") ? Device.LOCALE_COUNTRY : Device.NETWORK_COUNTRY_ISO;
        if (!ac.equals("") && !ac.equals("-"))
            Utils.JSONPut(baseObject, "ac", ac);

        // The "market" field is sent only for this one EMarket value.
        if (Device.MARKET == AdSystem.EMarket.AMAZON) {
            Utils.JSONPut(baseObject, "market", "amazon");
        }
    }
}
