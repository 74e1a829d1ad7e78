/*
 * Connects a native host, reached through JNI native methods, with Android services for one
 * foreground activity. OnCreate, OnNewIntent and OnDestroy keep that activity in static state,
 * which many other methods check before doing anything; a second activity is parked as pending
 * until the active one is destroyed. Background work runs in four places: a HandlerThread for one
 * delayed task, a four-thread pool for downloads and connectivity probes, a second pool for MD5
 * file hashes, and short-lived threads for the advertising and Adjust lookups. Results reach
 * native code through callbacks, many of them routed by RunOnMainThread. Notification taps wait as
 * JSON in shared preferences and deep links wait in an atomic slot until native code asks for
 * them.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in static fields, so every caller in the process shares one active activity, one
 * handler thread and one set of cached identifiers.
 */
@SuppressWarnings({"unused", "rawtypes"})
public class Utils {

    // The active activity. It is null before OnCreateBase and after OnDestroy, and many entry
    // points log a warning and return a default such as "", -1 or false while it is null.
    @SuppressLint("StaticFieldLeak")
    protected static Activity activity = null;
    // An activity that called OnCreate while another one was active. When the active activity is
    // destroyed, OnDestroy promotes this one together with the handler and intent saved beside it.
    protected static Activity pendingActivity = null;
    protected static Intent pendingIntent = null;
    protected static RunnableHandler pendingRunnableHandler = null;
    private static final String TAG = "GCSUtils";

    // Error codes passed to the native OnFail callback. OnDLCDownloadFailed replaces any of them
    // with DLC_ERROR_NO_INTERNET_CONNECTION while the connectivity receiver last reported no
    // connection.
    private static final int DLC_ERROR_NOT_ENOUGH_SPACE = 0;
    private static final int DLC_ERROR_NO_INTERNET_CONNECTION = 1;
    private static final int DLC_ERROR_TIMEOUT = 2;
    private static final int DLC_ERROR_CANNOT_CONNECT = 3;
    private static final int DLC_ERROR_UNRESOLVED_HOST = 4;
    private static final int DLC_ERROR_UNKNOWN = 5;
    private static final int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;

    // Values returned by GetNetworkType. Not connected is 1, not 0.
    private static final int NETWORK_TYPE_NOT_CONNECTED = 1;
    private static final int NETWORK_TYPE_WIFI = 2;
    private static final int NETWORK_TYPE_MOBILE = 3;
    private static final int NETWORK_TYPE_OTHER = 4;

    // Timeouts in milliseconds for download connections: 10 s to connect and 20 s between reads.
    private static final int CONNECTION_CONNECT_TIMEOUT = 10000;
    private static final int CONNECTION_READ_TIMEOUT = 20000;

    // One flag for all downloads. CancelDownloads sets it and every DownloadFile call clears it,
    // so starting a new download also lifts a cancel for downloads that are still queued or
    // running.
    private static AtomicBoolean downloadsCancelled = new AtomicBoolean(false);
    private static int downloadIndex = 0;
    // Source of the ids returned by GetFileHashAsync. It is pre-incremented, so the first id is 1.
    private static int dlcCheckIndex = 0;
    // State of the single PostRunnable task. runnable holds the latest posted object, and
    // isPendingRunnable stays true from posting until that object starts to run.
    private static volatile boolean isPendingRunnable = false;
    private static volatile Thread runnable = null;
    // Created in OnCreateBase and quit in OnDestroy. PostRunnable posts to the handler that runs
    // on this thread's looper.
    private static HandlerThread handlerThread = null;

    private static Handler handler = null;
    // Shared by DownloadFile and CheckInternetConnection. At most four of these jobs run at once
    // and the rest wait in the queue.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);
    // Kept apart from the download pool, so hashing never waits behind long downloads.
    private static final ExecutorService fileHashExecutorService = Executors.newFixedThreadPool(4);
    private static NetworkChangeReceiver networkChangeReceiver = null;

    private static final int DOWNLOAD_RETRY_TIMEOUT = 15000;  //retry timeout after which download would stop.

    // When set, RunOnMainThread hands every runnable to it instead of the activity's UI thread,
    // and the host decides which thread runs the native callbacks.
    private static Utils.RunnableHandler runnableHandler = null;

    // Identifiers filled asynchronously after OnCreateBase resets them to "". Their getters return
    // "" until a fetch succeeds and also after a fetch fails.
    private static final AtomicReference<String> appSetId = new AtomicReference<>();
    private static final AtomicReference<String> advertiserId = new AtomicReference<>();
    private static final AtomicReference<String> adjustAttribution = new AtomicReference<>();

    // Set by OnInit. Until then OnNewIntent only stores deep links and does not notify native
    // code.
    private static final AtomicBoolean gcsInitialized = new AtomicBoolean(false);
    // Holds the most recent deep link URL until ConsumePendingDeeplink takes it; a newer link
    // replaces one that was not taken.
    private static final AtomicReference<String> pendingDeeplinkUrl = new AtomicReference<>(null);

    // State of the Adjust 5.x lookup. The request flag makes the listeners register once, and each
    // retrieval state stays at RETRIEVING (0) until its callback sets SUCCESS or FAILURE.
    private static boolean adjustDataRequested = false;
    private static short adjustAttributionRetrievalState = 0;
    private static short adjustAdidRetrievalState = 0;
    private static final short ADJUST_DATA_STATE_RETRIEVING = 0;
    private static final short ADJUST_DATA_STATE_SUCCESS = 1;
    private static final short ADJUST_DATA_STATE_FAILURE = 2;

    // Attribution values collected by the 5.x callback. Slot 7 is the eighth value appended, a ""
    // placeholder that GetAdjustData5x later overwrites with the adid.
    private static final List<String> list = new ArrayList<>();
    private static final int GCS_ADJUST_ADID_INDEX = 7;
    private static String adid = null;

    // Lets the host choose the thread on which runnables given to RunOnMainThread run.
    public interface RunnableHandler {
        void handle(Runnable runnable);
    }

    public static void OnCreate(@NonNull Activity activity) {
        OnCreateBase(activity, null);
    }

    // Both overloads lead to OnCreateBase; this one routes later callbacks through the given
    // handler instead of the UI thread.
    public static void OnCreate(@NonNull Activity activity, @NonNull Utils.RunnableHandler runnableHandler) {
        OnCreateBase(activity, runnableHandler);
    }

    // Sets up once for the active activity. Otherwise it starts the handler thread, resets and
    // fetches the identifiers, registers the connectivity receiver, calls native Init and replays
    // the launch intent. Then, on API 26 and later, it creates the notification channel from
    // manifest meta-data, clears shown notifications and, on the UI thread, checks the
    // notification activity named in meta-data.
    public static void OnCreateBase(@NonNull Activity activity, Utils.RunnableHandler runnableHandler) {
        // A repeat call is never a second setup. From the same activity it does nothing; from
        // another activity it records that activity as pending for OnDestroy to promote.
        if(Utils.activity != null) {
            Log.w(TAG, "OnCreate already called.");
            if(activity != Utils.activity) {
                // Switching to a different pending activity drops the intent stored for the
                // previous one. A repeat call from the same pending activity keeps its intent but
                // still replaces its handler.
                if(pendingActivity != activity) {
                    pendingActivity = activity;
                    pendingIntent = null;
                }
                pendingRunnableHandler = runnableHandler;
            }
            return;
        }
        Utils.runnableHandler = runnableHandler;
        handlerThread = new HandlerThread("GCSBackgroundTaskThreadHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // The activity must be stored before the fetches run, because FetchAdvertiserId and
        // FetchAppSetId return at once, leaving their ids empty, while it is null.
        Utils.activity = activity;
        // Resetting to "" means the @NonNull getters return empty text, not null, while the
        // fetches are still running.
        appSetId.set("");
        advertiserId.set("");
        adjustAttribution.set("");

        FetchAdvertiserId();
        FetchAppSetId();
        FetchAdjustData();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // The receiver is registered on the activity, which is why OnDestroy unregisters it before
        // clearing the activity.
        activity.registerReceiver(networkChangeReceiver, intentFilter);

        // Native Init runs before the launch intent is replayed, so native code is set up before
        // any notification or deep link from that intent is recorded.
        Init(Utils.activity);

        // The intent that started the activity is handled like a new one, so a notification tap or
        // deep link that launched the app is recorded too.
        OnNewIntent(Utils.activity, Utils.activity.getIntent());

        final NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Channels exist from API 26 on. Id, name and description come from application
            // meta-data; a missing bundle makes the lookup throw, and the exception is only
            // printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Bundle metaData = Utils.activity.getPackageManager().getApplicationInfo(Utils.activity.getPackageName(), PackageManager.GET_META_DATA).metaData;

                    String id = metaData.getString("com.obvovel.gcs.notification_channel_id");
                    CharSequence name = metaData.getString("com.obvovel.gcs.notification_channel_name");
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    NotificationChannel channel = new NotificationChannel(id, name, importance);
                    channel.setDescription(metaData.getString("com.obvovel.gcs.notification_channel_description"));
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every full setup, whatever the API level, and removes every notification of
            // this app that is still shown.
            notificationManager.cancelAll();
        }

        // Runs on the UI thread because the check may show an AlertDialog.
        Utils.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = Utils.activity;
                try {
                    // The dialog for an unresolvable notification activity is shown only in
                    // debuggable builds, and only when that meta-data is set. An app with no
                    // meta-data at all has a null bundle.
                    boolean appDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    Log.e(TAG, "Utils. Is application in debug mode:" + appDebuggable);
                    Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    String notificationActivity = metaData == null ? "" : metaData.getString("com.obvovel.gcs.notification_activity", "");
                    if (notificationActivity.length() > 0 && appDebuggable) {
                        PackageManager p = context.getPackageManager();
                        ComponentName cN;
                        try {
                            // The meta-data value is used as the class name exactly as written, so
                            // it must be the fully qualified activity class.
                            cN = new ComponentName(context.getApplicationContext().getPackageName(), notificationActivity);
                            ActivityInfo aI = p.getActivityInfo(cN, 0);
                            Log.e(TAG, "Activity name resolved for notifications:" + aI.name);
                        } catch (PackageManager.NameNotFoundException nnf) {
                            nnf.printStackTrace();
                            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Wrong activity set for notifications");
                            alertDialog.setMessage(notificationActivity);
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                } catch (PackageManager.NameNotFoundException nnf) {
                    nnf.printStackTrace();
                }
            }
        });
    }

    // Handles an intent for the active activity only. For the pending activity the intent is
    // stored for replay after promotion; for any other activity it is dropped. A "notification"
    // bundle with both action and message is appended to the NOTIFICATIONS array in GCS::SHARED
    // for CheckPushNotificationActions, and a data URI becomes the pending deep link.
    public static void OnNewIntent(Activity activity, @NonNull Intent intent) {
        if(Utils.activity == null) {
            Log.w(TAG, "OnNewIntent: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        // A null activity stands for the active one; the one-argument overload relies on this.
        if(activity == null) {
            activity = Utils.activity;
        }
        if(activity != Utils.activity) {
            if(activity == pendingActivity) {
                pendingIntent = intent;
            }
            return;
        }
        final Bundle bundle = intent.getBundleExtra("notification");
        if(bundle != null) {
            String action = intent.getAction();
            String message = bundle.getString("message");
            boolean local = bundle.getBoolean("local", false);
            if(action != null && message != null) {
                SharedPreferences prefs = Utils.activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                String notificationsFromPrefs = prefs.getString("NOTIFICATIONS", "[]");
                JSONArray notifications;
                // Stored text that fails to parse is replaced by an empty array, so entries queued
                // before it are lost when the new entry is saved.
                try {
                    notifications = new JSONArray(notificationsFromPrefs);
                } catch (Exception e) {
                    notifications = new JSONArray();
                }
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("message", message);
                    notification.put("action", action);
                    notification.put("local", local);
                    notifications.put(notification);
                    final SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("NOTIFICATIONS", notifications.toString());
                    prefsEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The default -1 marks a bundle without an id. Only ids of 0 or more cancel the shown
            // notification.
            int id = bundle.getInt("id", -1);
            if(id >= 0) {
                NotificationManager notificationManager = (NotificationManager) Utils.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }
        }
        Uri data = intent.getData();
        if(data != null) {
            String url = data.toString();
            pendingDeeplinkUrl.set(url);
            // Before OnInit the link only waits; OnInit then calls CheckDeepLinkUrl itself. After
            // OnInit the native side is told at once, with a null argument; the URL stays
            // available through ConsumePendingDeeplink.
            if (gcsInitialized.get()) {
                CheckDeepLinkUrl(null);
            }
        }
    }

    public static void OnNewIntent(@NonNull Intent intent) {
        OnNewIntent(null, intent);
    }

    // Tears down only for the active activity. It quits the handler thread, which drops any task
    // PostRunnable still has waiting, unregisters the receiver and clears the activity. If another
    // activity is pending, it then runs a full OnCreateBase for it and replays its stored intent.
    // Destroying the pending activity just forgets it and its stored handler and intent.
    public static void OnDestroy(Activity activity) {
        if(Utils.activity == null) {
            Log.w(TAG, "OnDestroy: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        if(activity == null) {
            activity = Utils.activity;
        }
        if(activity != Utils.activity) {
            Log.w(TAG, "OnDestroy: not active activity destroyed.");
            if(pendingActivity == activity) {
                pendingActivity = null;
                pendingRunnableHandler = null;
                pendingIntent = null;
            }
            return;
        }
        if(handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged and teardown continues.
        try {
            Utils.activity.unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        networkChangeReceiver = null;
        // Must be null before OnCreateBase is called below, or that call would treat the promoted
        // activity as a repeat and park it as pending again.
        Utils.activity = null;
        if(pendingActivity != null) {
            // Copies are taken and the static fields cleared first, so after promotion nothing
            // still marks the new active activity as pending.
            Activity pendingActivity = Utils.pendingActivity;
            Utils.RunnableHandler pendingRunnableHandler = Utils.pendingRunnableHandler;
            Utils.pendingActivity = null;
            Utils.pendingRunnableHandler = null;
            OnCreateBase(pendingActivity, pendingRunnableHandler);
            // The stored intent is read after OnCreateBase, which has already handled the
            // activity's launch intent, so a later intent sent to the pending activity is handled
            // second.
            if(pendingIntent != null) {
                Intent pendingIntent = Utils.pendingIntent;
                Utils.pendingIntent = null;
                OnNewIntent(pendingActivity, pendingIntent);
            }
        }
    }

    public static void OnDestroy() {
        OnDestroy(null);
    }

    // Marks native code as ready for deep links and reports any link stored before this call.
    public static void OnInit() {
        gcsInitialized.set(true);
        CheckDeepLinkUrl(null);
    }

    // A URL that no installed app can open is ignored silently; CanOpenUrl can check beforehand.
    public static void OpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "OpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            //user doesn't have an activity to handle hyperlink
        }
    }

    // Returns true when at least one activity resolves an ACTION_VIEW intent for the parsed URI.
    // Flags 0 apply no extra filter, and any exception yields false.
    public static boolean CanOpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "CanOpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }
        try {
            Uri webPage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            return list.size() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // The notification calls hand work to LocalNotifications for the current activity and are
    // dropped with a warning before OnCreate.
    public static void ScheduleLocalNotification(@NonNull String message, long timeInSeconds) {
        if(activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(message, timeInSeconds);
    }

    public static void ScheduleLocalNotification(@NonNull String message, @NonNull String optOut, @NonNull String optOutAction, long timeInSeconds, @NonNull String data) {
        if(activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(message, optOut, optOutAction, timeInSeconds, data);
    }

    public static void DismissAllLocalNotifications() {
        if(activity == null) {
            Log.w(TAG, "DismissAllLocalNotifications: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).DismissAllLocalNotifications();
    }

    // activity.getPreferences uses a file tied to the activity's class, so values saved under one
    // activity class are not seen under another. apply() writes to disk in the background.
    public static void SaveCache(@NonNull String key, @NonNull String value) {
        if(activity == null) {
            Log.w(TAG, "SaveCache: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        final SharedPreferences.Editor prefsEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    // A missing key and a missing activity both give "", so a stored empty string cannot be told
    // apart from no value.
    @NonNull
    public static String LoadCache(@NonNull String key) {
        if(activity == null) {
            Log.w(TAG, "LoadCache: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        return activity.getPreferences(Context.MODE_PRIVATE).getString(key, "");
    }

    public static void RemoveCache(@NonNull String key) {
        if(activity == null) {
            Log.w(TAG, "RemoveCache: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        final SharedPreferences.Editor prefsEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        prefsEditor.remove(key);
        prefsEditor.apply();
    }

    // Native callback; CheckInternetConnection calls it through RunOnMainThread.
    public static native void OnInternetConnectionCheck(boolean connected);

    // Returns versionName from the package info, or "" when there is no activity or the lookup
    // throws.
    @NonNull
    public static String GetVersion() {
        if(activity == null) {
            Log.w(TAG, "GetVersion: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Returns the integer versionCode, or -1 when there is no activity or the lookup fails.
    public static int GetBuild() {
        if(activity == null) {
            Log.w(TAG, "GetBuild: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @NonNull
    public static String GetDeviceModel() {
        return Build.MODEL;
    }

    @NonNull
    public static String GetDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    // Prefers the ISO country of the registered mobile network, upper-cased, e.g. "de" becomes
    // "DE". Without a network country, or when the lookup throws (a null activity included), it
    // falls back to the default locale's country, which may be "".
    @NonNull
    public static String GetDeviceRegion() {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue.length() > 0) {
                    return countryCodeValue.toUpperCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Locale locale = Locale.getDefault();
        return locale.getCountry().toUpperCase();
    }

    // Reads ANDROID_ID from secure settings. With no activity the lookup throws and "" is
    // returned. GetAndroidID returns the same value but logs its failure.
    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetDeviceIdentifier() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Hashes the first signing certificate with SHA (SHA-1) and Base64-encodes the digest. The
    // 20-byte digest gives 28 characters; flag 0 is DEFAULT, which adds a line break, and the
    // replaceAll removes it. Any failure returns "".
    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetCertificateHash() {
        if(activity == null) {
            Log.w(TAG, "GetCertificateHash: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        String result = "";
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if(info != null) {
                Signature[] signatures = info.signatures;
                if (signatures.length > 0) {
                    Signature signature = signatures[0];
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    result = new String(Base64.encode(md.digest(), 0));
                    //remove new lines, tabs and spaces
                    result = result.replaceAll("[\\n\\t ]", "");
                    return result;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return result;
    }

    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetAndroidID() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }
        return "";
    }

    // Returns whatever FetchAdvertiserId has stored so far, "" until its thread finishes.
    @NonNull
    public static String GetAdvertiserID() {
        return advertiserId.get();
    }

    // Returns "" until the App Set task's success listener has stored the id.
    @NonNull
    public static String GetAppSetID() {
        return appSetId.get();
    }

    // Once filled, this holds 11 comma-joined values in the order tracker token, tracker name,
    // network, campaign, adgroup, creative, click label, adid, cost type, cost amount, cost
    // currency. Values are not escaped, so a comma inside one shifts the split.
    @NonNull
    public static String GetAdjustAttribution() {
        return adjustAttribution.get();
    }

    @NonNull
    public static String GetDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @NonNull
    public static String GetPackageName() {
        if(activity == null) {
            Log.w(TAG, "GetPackageName: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        return activity.getPackageName();
    }

    // Hashes a file whose path is relative to GetPathToRootFolder with MD5 and returns 32
    // lowercase hex characters. A missing or unreadable file gives "".
    @NonNull
    public static String GetFileHash(@NonNull String path) {
        String pathToFile = GetPathToRootFolder() + path;
        InputStream fis = null;

        try {
            byte[] buffer = new byte[8192];
            int count = 0;

            fis = new FileInputStream(pathToFile);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // read returns -1 at end of stream and ends the loop; a read of 0 bytes just loops
            // again.
            while (count != -1) {
                count = fis.read(buffer);
                if (count > 0) {
                    md.update(buffer, 0, count);
                }
            }
            byte[] digest = md.digest();
            return ConvertHashToString(digest);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    // Returns the id at once and hashes on the hash pool. OnCalculatedHash(id, hash) is called on
    // that pool thread, not through RunOnMainThread, so native code must accept calls from a
    // background thread.
    public static int GetFileHashAsync(@NonNull String _path) {
        final int index = ++dlcCheckIndex;
        final String path = _path;

        fileHashExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String fileHash = GetFileHash(path);
                OnCalculatedHash(index, fileHash);
            }
        });
        return index;
    }

    // Returns the SHA-1 of the bytes as 40 lowercase hex characters, or "" when the SHA1 algorithm
    // is unavailable.
    @NonNull
    public static String GetDataHash(byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        md.update(data);
        return AsHex(md.digest());
    }

    // The path is used as given, not joined to the root folder. mkdirs also returns false when the
    // directory already exists.
    public static boolean MakeDir(String path) {
        File directory = new File(path);
        return directory.mkdirs();
    }

    // Downloads a URL to a path relative to the root folder on the download pool. Bytes go to path
    // + ".tmp", a Range request resumes an existing .tmp, and the .tmp is renamed over the
    // destination when complete. The player value is sent in a "Player" request header. Progress
    // calls native OnRegisterProgress on the download thread; success calls OnFinish through
    // RunOnMainThread; failures go through OnDLCDownloadFailed.
    public static void DownloadFile(long _listener, @NonNull String _url, @NonNull String _path, @NonNull String _player, int _priority, int _downloadIdentifier) {
        final long listener = _listener;
        final String url = _url;
        final String path = _path;
        final String player = _player;
        final int downloadIdentifier = _downloadIdentifier;
        downloadsCancelled.set(false);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "DownloadFile start: " + url + "; " + downloadIdentifier);
                // Start of the retry window. It is reset after every chunk written, so the 15 s
                // limit counts from the last progress, not from the first attempt.
                long timeout = System.currentTimeMillis();
                int retryCount = 0;
                // The loop repeats only after a SocketException, or an UnknownHostException inside
                // the window. Every other outcome returns from inside the body.
                while (System.currentTimeMillis() - timeout < DOWNLOAD_RETRY_TIMEOUT && !downloadsCancelled.get()) {
                    try {
                        if(retryCount > 0) {
                            Log.d(TAG, "DownloadFile retry: " + url + "; " + downloadIdentifier + "; retryCount=" + retryCount);
                        }
                        ++retryCount;
                        String absolutePath = GetPathToRootFolder() + path;
                        File file = new File(absolutePath);
                        File parentFile = file.getParentFile();
                        parentFile.mkdirs();

                        File downloadFile = null;
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            downloadFile = new File(absolutePath + ".tmp");
                            boolean fileExists = downloadFile.exists();
                            // firstPosition starts as the size already on disk. For example a
                            // 4096-byte .tmp sends "Range: bytes=4096-".
                            long firstPosition = 0;
                            if (fileExists) {
                                firstPosition = downloadFile.length();
                            }
                            URL downloadUrl = new URL(url);
                            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                            // With caches off, a resumed range is requested from the server rather
                            // than served from an HTTP cache.
                            connection.setUseCaches(false);
                            connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                            connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                            if (fileExists) {
                                connection.setRequestProperty("Range", "bytes=" + firstPosition + "-");
                            }
                            connection.setRequestProperty("Player", player);
                            connection.connect();
                            int response = connection.getResponseCode();
                            if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
                                // A 200 answer ignores the range and carries the whole file, which
                                // replaces the bytes on disk.
                                if (response == HttpURLConnection.HTTP_OK) {
                                    firstPosition = 0;
                                }
                                String length = connection.getHeaderField("Content-Length");
                                // The total is the bytes kept on disk plus the Content-Length
                                // of this response. For example, 4096 + 6000 = 10096. Without a
                                // Content-Length the total stays at the size kept on disk.
                                long totalSize = firstPosition;
                                if (length != null && length.length() > 0) {
                                    totalSize += Long.parseLong(length);
                                }
                                inputStream = connection.getInputStream();
                                // The .tmp file is opened in append mode only for a 206 answer
                                // to the Range request above.
                                outputStream = new FileOutputStream(absolutePath + ".tmp", response == HttpURLConnection.HTTP_PARTIAL);

                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                // Cancellation is checked before each read, so a cancel stops the
                                // copy after at most one more 8192-byte chunk.
                                while ((!downloadsCancelled.get()) && ((bytesRead = inputStream.read(buffer)) != -1)) {
                                    firstPosition += bytesRead;
                                    // Progress is reported before the chunk is written, with the
                                    // running byte count and the total worked out above.
                                    OnRegisterProgress(listener, downloadIdentifier, firstPosition, totalSize);
                                    try {
                                        outputStream.write(buffer, 0, bytesRead);
                                        outputStream.flush();

                                        timeout = System.currentTimeMillis();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // Any write failure is reported as lack of space, whatever
                                        // the IOException was.
                                        OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_NOT_ENOUGH_SPACE);
                                        outputStream.close();
                                        inputStream.close();
                                        return;
                                    }
                                }
                                outputStream.flush();
                                outputStream.close();
                                inputStream.close();

                                // A cancelled download keeps its partial .tmp, from which a later
                                // DownloadFile resumes, and reports neither finish nor failure.
                                if (downloadsCancelled.get()) {
                                    Log.d(TAG, "DownloadFile cancelled: " + url + "; " + downloadIdentifier);
                                    return;
                                }

                                // Any file at the destination is deleted before the .tmp is
                                // renamed onto that path.
                                File destinationFile = new File(absolutePath);
                                destinationFile.delete();
                                downloadFile.renameTo(new File(absolutePath));

                                RunOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OnFinish(listener, downloadIdentifier);
                                    }
                                });
                                Log.d(TAG, "DownloadFile finished: " + url + "; " + downloadIdentifier);
                                return;
                            } else if (response == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                                    response == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_TIMEOUT);
                                return;
                            } else {
                                OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_UNKNOWN);
                                return;
                            }
                        } catch (UnknownHostException e) {
                            Log.d(TAG, "DownloadFile UnknownHostException: " + url + "; " + downloadIdentifier + "; will retry=" + (System.currentTimeMillis() - timeout < DOWNLOAD_RETRY_TIMEOUT));
                            if (System.currentTimeMillis() - timeout >= DOWNLOAD_RETRY_TIMEOUT) {
                                OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_UNRESOLVED_HOST);
                                return;
                            }
                            Thread.sleep(1000);
                        } catch (SocketException e) {
                            Log.d(TAG, "DownloadFile SocketException: " + url + "; " + downloadIdentifier + "; will retry");
                            Thread.sleep(1000);
                        } catch (SocketTimeoutException e) {
                            Log.d(TAG, "DownloadFile SocketTimeoutException: " + url + "; " + downloadIdentifier);
                            OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_TIMEOUT);
                            return;
                        } catch (IOException e) {
                            Log.d(TAG, "DownloadFile IOException error: " + url + "; " + downloadIdentifier);
                            OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_CANNOT_CONNECT);
                            return;
                        } catch (Exception e) {
                            Log.d(TAG, "DownloadFile error occurred: " + e.toString() + "; " + url + "; " + downloadIdentifier);
                            OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_UNKNOWN);
                            return;
                        } finally {
                            // Also closes the streams that a read error or a retry left open.
                            if (outputStream != null) try { outputStream.close(); } catch (IOException e) { }
                            if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "DownloadFile unknown error: " + e.toString() + "; " + url + "; " + downloadIdentifier);
                        OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }
                // Reached when the window ran out or downloads were cancelled; OnDLCDownloadFailed
                // then reports unknown, or nothing at all if downloads were cancelled.
                Log.d(TAG, "DownloadFile failed after " + retryCount+ " retries or downloads were cancelled=" + downloadsCancelled.get() + url + "; " + downloadIdentifier);
                OnDLCDownloadFailed(listener, downloadIdentifier, DLC_ERROR_UNKNOWN);
            }
        });
    }

    // Measures free space where downloads go, falling back to the data directory and then the
    // system root when StatFs rejects a path. The result is available blocks times block size,
    // e.g. 1,000,000 × 4096 = 4,096,000,000 bytes.
    public static long GetFreeSpaceOnDevice() {
        StatFs stat;
        try {
            stat = new StatFs(GetPathToRootFolder());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for root folder");
            try {
                stat = new StatFs(Environment.getDataDirectory().getPath());
            } catch (IllegalArgumentException e2) {
                Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for data directory");
                stat = new StatFs(Environment.getRootDirectory().getPath());
            }
        }

        long availableBlocks = GetAvailableBlocks(stat);
        long blocksSize = GetBlocksSize(stat);
        return availableBlocks * blocksSize;
    }

    public static native void OnRegisterProgress(long listener, int downloadID, long current, long total);

    public static native void CheckDeepLinkUrl(String deeplinkUrl);

    public static native void SetRemoteNotificationToken(String pushNotificationToken);

    // Milliseconds since boot, counting time spent in deep sleep, so it keeps growing even when
    // the wall clock is changed.
    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }

    // Prefers the app-specific external files directory and falls back to internal storage when
    // external storage is unavailable. The trailing "/" lets callers append relative paths
    // directly.
    @NonNull
    public static String GetPathToRootFolder() {
        if(activity == null) {
            Log.w(TAG, "GetPathToRootFolder: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        File directory = activity.getExternalFilesDir(null);
        if(directory == null) {
            directory = new File(activity.getFilesDir(), "");
        }
        return (directory.getAbsolutePath() + "/");
    }

    public static native void Init(Activity activity);

    // Reports only whether the active network is marked connected, not whether a server can be
    // reached; CheckInternetConnection makes real requests.
    public static boolean IsConnectedToInternet() {
        if(activity == null) {
            Log.w(TAG, "IsConnectedToInternet: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                return true;
            }
        }
        return false;
    }

    // Maps the active network to the codes above: Wi-Fi 2, mobile 3, anything else connected 4. No
    // activity, no network or a disconnected one gives 1.
    public static int GetNetworkType() {
        if(activity == null) {
            Log.w(TAG, "GetNetworkType: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return NETWORK_TYPE_NOT_CONNECTED;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            @SuppressWarnings("deprecation") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NETWORK_TYPE_WIFI;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORK_TYPE_MOBILE;
                } else {
                    Log.w(TAG, "Utils.GetNetworkType got other network type: " + networkInfo.getType());
                    return NETWORK_TYPE_OTHER;
                }
            }
        }
        return NETWORK_TYPE_NOT_CONNECTED;
    }

    // The Thread object is only posted as a Runnable. Its run() executes on the
    // GCSBackgroundTaskThreadHandler looper, not as a separate thread, and holds its own lock
    // while it runs. A new call replaces the stored reference, which a task that ends later
    // leaves in place.
    public static void PostRunnable(int delayInMilliseconds) {
        if(activity == null) {
            Log.w(TAG, "PostRunnable: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        runnable = new Thread() {
            public void run() {
                synchronized (this) {
                    // The flag and the reference are cleared only if this object is still the
                    // latest post, so an older task never clears state that belongs to a newer
                    // one.
                    if (runnable == this) isPendingRunnable = false;
                    OnRunnable();
                    if (runnable == this) runnable = null;
                }
            }
        };
        // The flag is set before posting, so RemoveRunnable sees the task as pending from the
        // moment it is queued.
        isPendingRunnable = true;
        handler.postDelayed(runnable, delayInMilliseconds);
    }

    // Native callback run on the background handler thread by the task from PostRunnable.
    public static native void OnRunnable();

    // Requests the App Set id through reflection and attaches success, failure and cancel
    // listeners, built as dynamic proxies, to the returned Task. The id arrives asynchronously;
    // any exception during setup leaves it as "". Each proxy acts only on its own listener method.
    private static void FetchAppSetId() {
        if(activity == null) {
            Log.w(TAG, "FetchAppSetId: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            appSetId.set("");
            return;
        }
        try {
            Object appSetObject = AppSet.class.getMethod("getClient", Context.class).invoke(null, activity);
            Object appSetIdInfoTask = appSetObject.getClass().getMethod("getAppSetIdInfo").invoke(appSetObject);
            Method addOnSuccessListenerMethod = appSetIdInfoTask.getClass().getMethod("addOnSuccessListener", OnSuccessListener.class);
            Method addOnFailureListenerMethod = appSetIdInfoTask.getClass().getMethod("addOnFailureListener", OnFailureListener.class);
            Method addOnCanceledListenerMethod = appSetIdInfoTask.getClass().getMethod("addOnCanceledListener", OnCanceledListener.class);
            Object addOnSuccessListenerObject = Proxy.newProxyInstance(OnSuccessListener.class.getClassLoader(), new Class[]{OnSuccessListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess")) {
                        try {
                            // args[0] is the AppSetIdInfo passed to onSuccess; its getId result is
                            // stored directly.
                            Object appSetId = AppSetIdInfo.class.getMethod("getId").invoke(args[0]);
                            Utils.appSetId.set((String) appSetId);
                        } catch (Exception e) {
                            Log.e(TAG, "FetchAppSetId: onFailedToFetch");
                            e.printStackTrace();
                            Utils.appSetId.set("");
                        }
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            Object addOnFailureListenerObject = Proxy.newProxyInstance(OnFailureListener.class.getClassLoader(), new Class[]{OnFailureListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onFailure")) {
                        Log.e(TAG, "FetchAppSetId: onFailure");
                        ((Exception)args[0]).printStackTrace();
                        Utils.appSetId.set("");
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            Object addOnCanceledListenerObject = Proxy.newProxyInstance(OnCanceledListener.class.getClassLoader(), new Class[]{OnCanceledListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onCanceled")) {
                        Log.e(TAG, "FetchAppSetId: onCancelled");
                        Utils.appSetId.set("");
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            addOnSuccessListenerMethod.invoke(appSetIdInfoTask, addOnSuccessListenerObject);
            addOnFailureListenerMethod.invoke(appSetIdInfoTask, addOnFailureListenerObject);
            addOnCanceledListenerMethod.invoke(appSetIdInfoTask, addOnCanceledListenerObject);
        } catch(Exception e) {
            appSetId.set("");
        }
    }

    // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a new
    // thread. Any failure, including tracking restrictions raised as exceptions, leaves the id "".
    private static void FetchAdvertiserId() {
        if(activity == null) {
            Log.w(TAG, "FetchAdvertiserId: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            advertiserId.set("");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Object advertisingIdInfoObject = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
                    Object idObject = AdvertisingIdClient.Info.class.getMethod("getId").invoke(advertisingIdInfoObject);
                    advertiserId.set((String) idObject);
                } catch (Exception e) {
                    advertiserId.set("");
                }
            }
        });
        thread.start();
    }

    // Reads a public field by name from an attribution object; a missing field, an access failure
    // or a null value gives "".
    private static String GetAttributionValue(@NonNull Class<?> attributionClass, @NonNull Object attribution, @NonNull String fieldName) {
        String fieldValue = "";
        try {
            Object attributionField = attributionClass.getField(fieldName).get(attribution);
            if(attributionField != null) {
                fieldValue = attributionField.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fieldValue;
    }

    // Uses the synchronous no-argument Adjust.getAttribution. A null attribution returns false, so
    // FetchAdjustData polls again. On success it stores the 11 comma-joined values. Exceptions
    // clear the attribution and are rethrown, so a NoSuchMethodException lets FetchAdjustData
    // switch to the 5.x API.
    private static boolean GetAdjustData4x() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        boolean complete = false;
        try {
            Object attribution = Adjust.class.getMethod("getAttribution").invoke(null);
            if (attribution != null) {
                complete = true;

                // A local list, separate from the static one used by the 5.x path.
                List<String> list = new ArrayList<>();
                String costAmount = "";
                try {
                    Field f = AdjustAttribution.class.getField("costAmount");
                    // getDouble works when costAmount is a primitive double. For a boxed Double it
                    // throws IllegalArgumentException, and the fallback unboxes it, writing "NaN"
                    // for NaN and leaving "" for null.
                    try {
                        costAmount = String.valueOf(f.getDouble(attribution));
                    } catch (IllegalArgumentException e) {
                        Double value = (Double) f.get(attribution);
                        if (value != null) {
                            costAmount = value.isNaN() ? "NaN" : String.valueOf(value.doubleValue());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "trackerToken"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "trackerName"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "network"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "campaign"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "adgroup"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "creative"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "clickLabel"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "adid"));
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "costType"));
                list.add(costAmount);
                list.add(GetAttributionValue(AdjustAttribution.class, attribution, "costCurrency"));

                adjustAttribution.set(TextUtils.join(",", list));
            }
        } catch (Exception e) {
            complete = true;
            adjustAttribution.set("");

            e.printStackTrace();

            throw e;
        }

        return complete;
    }

    // The first call registers asynchronous adid and attribution listeners. Every call then checks
    // whether both retrieval states have left RETRIEVING; only then is it complete. On attribution
    // success the static list is joined with the adid in slot 7 when that succeeded; a failed
    // attribution clears the value. A reflection failure also counts as complete, with an empty
    // attribution.
    private static boolean GetAdjustData5x() {
        boolean complete = false;
        try {
            if (!adjustDataRequested) {
                adjustDataRequested = true;

                {
                    Method getAdidMethod = Adjust.class.getMethod("getAdid", OnAdidReadListener.class);
                    Object listener = Proxy.newProxyInstance(OnAdidReadListener.class.getClassLoader(), new Class[]{OnAdidReadListener.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onAdidRead")) {
                                try {
                                    // A failed cast, for example a non-String argument, is caught
                                    // and marks the adid lookup as failed instead of leaving it
                                    // RETRIEVING forever.
                                    Utils.adid = (String) args[0];
                                    Utils.adjustAdidRetrievalState = Utils.ADJUST_DATA_STATE_SUCCESS;
                                } catch (Exception e) {
                                    Log.e(TAG, "GetAdjustData: onAdidRead failed");
                                    e.printStackTrace();
                                    Utils.adjustAdidRetrievalState = Utils.ADJUST_DATA_STATE_FAILURE;
                                }
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    });
                    getAdidMethod.invoke(Adjust.class, listener);
                }

                {
                    Method getAttributionMethod = Adjust.class.getMethod("getAttribution", OnAttributionReadListener.class);
                    Object listener = Proxy.newProxyInstance(OnAttributionReadListener.class.getClassLoader(), new Class[]{OnAttributionReadListener.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onAttributionRead")) {
                                try {
                                    Object attribution = args[0];
                                    String costAmount = "";
                                    try {
                                        Field f = AdjustAttribution.class.getField("costAmount");
                                        try {
                                            costAmount = String.valueOf(f.getDouble(attribution));
                                        } catch (IllegalArgumentException e) {
                                            Double value = (Double) f.get(attribution);
                                            if (value != null) {
                                                costAmount = value.isNaN() ? "NaN" : String.valueOf(value.doubleValue());
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "trackerToken"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "trackerName"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "network"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "campaign"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "adgroup"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "creative"));
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "clickLabel"));
                                    // Placeholder for slot 7, filled with the adid from the other
                                    // listener once both have answered.
                                    list.add("");
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "costType"));
                                    list.add(costAmount);
                                    list.add(GetAttributionValue(AdjustAttribution.class, attribution, "costCurrency"));

                                    adjustAttributionRetrievalState = ADJUST_DATA_STATE_SUCCESS;
                                } catch (Exception e) {
                                    Log.e(TAG, "GetAdjustData: onAttributionRead failed");
                                    e.printStackTrace();
                                    adjustAttributionRetrievalState = ADJUST_DATA_STATE_FAILURE;
                                }
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    });
                    getAttributionMethod.invoke(Adjust.class, listener);
                }
            }

            // The adid and attribution callbacks can arrive in either order, so both states are
            // checked before anything is stored.
            if (adjustAttributionRetrievalState != ADJUST_DATA_STATE_RETRIEVING && adjustAdidRetrievalState != ADJUST_DATA_STATE_RETRIEVING) {
                complete = true;

                if (adjustAttributionRetrievalState == ADJUST_DATA_STATE_SUCCESS) {
                    if (adjustAdidRetrievalState == ADJUST_DATA_STATE_SUCCESS && adid != null) {
                        list.set(GCS_ADJUST_ADID_INDEX, adid);
                    }

                    adjustAttribution.set(TextUtils.join(",", list));
                } else {
                    adjustAttribution.set("");
                }
            }
        } catch (Exception e) {
            complete = true;
            adjustAttribution.set("");

            e.printStackTrace();
        }

        return complete;
    }

    // Polls every 100 ms on a new thread until the Adjust data is complete, first through the 4.x
    // API. isAlive() is always true inside the thread's own run, so only the return ends the loop.
    // It then calls native OnAdjustDataReceived once, from this thread.
    private static void FetchAdjustData() {
        Thread thread = new Thread() {
            public void run() {
                boolean adjust4x = true;
                while (isAlive()) {
                    boolean complete = false;
                    try {
                        if (adjust4x) {
                            complete = GetAdjustData4x();

                            if (complete) {
                                Log.d(TAG, "FetchAdjustData: Got data using Adjust 4.x API.");
                            }
                        } else {
                            complete = GetAdjustData5x();

                            if (complete) {
                                Log.d(TAG, "FetchAdjustData: Got data using Adjust 5.x API.");
                            }
                        }
                    } catch (Exception e) {
                        // A missing 4.x method switches to 5.x and retries at once, skipping the
                        // sleep. Any other exception, or one from the 5.x path, ends polling and
                        // still reports completion.
                        if (adjust4x && e instanceof NoSuchMethodException) {
                            adjust4x = false;

                            Log.w(TAG, "FetchAdjustData: Failed using Adjust 4.x API. Try using Adjust 5.x API.");
                            continue;
                        } else {
                            complete = true;

                            Log.e(TAG, "FetchAdjustData: Failed using Adjust 4.x/5.x API. See stack trace.");
                        }
                    }

                    if (complete) {
                        OnAdjustDataReceived();
                        return;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    public static native void OnAdjustDataReceived();

    // Writes each byte as two lowercase hex digits, high half first. For example 0x3F yields "3f":
    // first (0x3F >>> 4) & 0x0F = 3, then 0x3F & 0x0F = 15, which becomes 'f'.
    @NonNull
    private static String convertToHex(@NonNull byte[] data) {
        StringBuilder buffer = new StringBuilder();
        int halfbyte;
        for (byte datum : data) {
            halfbyte = (datum >>> 4) & 0x0F;
            int two_halves = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buffer.append((char) ('0' + halfbyte));
                else
                    buffer.append((char) ('a' + (halfbyte - 10)));
                halfbyte = datum & 0x0F;
            } while (two_halves++ < 1);
        }
        return buffer.toString();
    }

    // Only a post still waiting in the handler is removed. The reference is cleared in every case.
    // Joining takes the lock that a running task holds, so it waits for OnRunnable to end.
    public static void RemoveRunnable(boolean join) {
        Log.d(TAG, "RemoveRunnable: " + join + "; " + runnable);
        if(runnable != null) {
            // removeCallbacks removes only posts of this exact object, which is why the latest one
            // is kept in runnable.
            if (isPendingRunnable) {
                Log.d(TAG, "RemoveRunnable runnable is pending");
                handler.removeCallbacks(runnable);
                isPendingRunnable = false;
            }
            if(join) {
                Log.d(TAG, "RemoveRunnable await runnable to end");
                try {
                    Thread running = runnable;
                    if (running != null) synchronized (running) { }
                } catch (Exception e) {
                    Log.d(TAG, "RemoveRunnable failed joining runnable: " + e);
                    e.printStackTrace();
                }
            }
            // Once the reference is cleared, a task that is still running fails its identity
            // checks and leaves the flag and reference alone.
            runnable = null;
        }
    }

    // Running downloads stop at their next read or loop check and report neither finish nor
    // failure. Queued downloads see the flag when they start, unless a later DownloadFile call has
    // cleared it.
    public static void CancelDownloads() {
        downloadsCancelled.set(true);
    }

    // Tries the first urlCount URLs in order on the download pool and stops at the first that
    // answers 200. One native OnInternetConnectionCheck call follows through RunOnMainThread: true
    // at the first success, false after all fail. A URL that throws, or an index past the array,
    // is logged and skipped.
    public static void CheckInternetConnection(@NonNull String[] urls, int urlCount) {
        final String[] _urls = urls;
        final int _urlCount = urlCount;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < _urlCount; ++i) {
                    try {
                        URL url = new URL(_urls[i]);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Test");
                        connection.setRequestProperty("Connection", "close");
                        connection.setConnectTimeout(5000);
                        connection.connect();
                        // Only exactly 200 counts; for example 204 or 301 move on to the next URL.
                        // HttpURLConnection follows redirects within the same protocol before this
                        // code is read.
                        if (connection.getResponseCode() == 200) {
                            RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;
                        } else {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    // Reads the taps queued by OnNewIntent and, on the main thread, hands each to native
    // OnPushNotificationAction with the message as UTF-8 bytes. Entries queued by OnNewIntent
    // carry no timestamp, so the current Unix time in seconds is used. The stored array is reset
    // to "[]" after a non-null entry is handled.
    public static void CheckPushNotificationActions() {
        Context context = activity;
        if(context == null) {
            Log.w(TAG, "CheckPushNotificationActions: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String notificationsFromPrefs = prefs.getString("NOTIFICATIONS", "[]");
        try {
            final JSONArray pendingNotifications = new JSONArray(notificationsFromPrefs);
            RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < pendingNotifications.length(); ++i) {
                        JSONObject notification = null;
                        try {
                            notification = pendingNotifications.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (notification != null) {
                            try {
                                OnPushNotificationAction(
                                        notification.getString("message").getBytes(StandardCharsets.UTF_8),
                                        notification.getString("action"),
                                        notification.optBoolean("local", false),
                                        notification.optLong("timestamp", System.currentTimeMillis() / 1000L)
                                );
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            final SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("NOTIFICATIONS", "[]");
                            prefsEditor.apply();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // getAndSet hands out each link at most once; "" means no link is waiting.
    public static String ConsumePendingDeeplink() {
        String url = pendingDeeplinkUrl.getAndSet(null);
        return url == null ? "" : url;
    }

    // Requests a Play Integrity token through reflection and delivers it to native
    // OnGooglePlayIntegrityToken from the task's success listener. Failures are only printed and
    // no callback is made.
    public static void InitGooglePlayIntegrity(String projectNumber) {
        if (activity == null) {
            Log.w(TAG, "InitGooglePlayIntegrity: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            Object[] parameters = new Object[1];
            // The nonce is the SHA-1 hex text of the project number, Base64-encoded. The 40 hex
            // characters become 56 Base64 characters, and DEFAULT adds a line break.
            parameters[0] = Base64.encodeToString(GetDataHash(projectNumber.getBytes("UTF-8")).getBytes(), Base64.DEFAULT);

            Class[] classes = new Class[1];
            classes[0] = Context.class;
            Object managerFactory = IntegrityManagerFactory.class.getMethod("create", classes).invoke(null, activity.getApplicationContext());

            // builder is static, so the Class passed as receiver is ignored by Method.invoke.
            Object builder = IntegrityTokenRequest.class.getMethod("builder").invoke(IntegrityTokenRequest.Builder.class);

            Method setNonceMethod = IntegrityTokenRequest.Builder.class.getMethod("setNonce", new Class[]{String.class});
            Method buildMethod = IntegrityTokenRequest.Builder.class.getMethod("build");

            setNonceMethod.invoke(builder, parameters);
            Object request = buildMethod.invoke(builder);
            // The object from IntegrityManagerFactory.create is the manager; requestIntegrityToken
            // returns a Task, to which the proxy listener is attached.
            Object integrityTokenResponse = IntegrityManager.class.getMethod("requestIntegrityToken", new Class[]{IntegrityTokenRequest.class}).invoke(managerFactory, request);

            Object listener = Proxy.newProxyInstance(OnSuccessListener.class.getClassLoader(), new Class[]{OnSuccessListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("onSuccess")) {
                        try {
                            String token = (String) IntegrityTokenResponse.class.getMethod("token").invoke(args[0]);
                            OnGooglePlayIntegrityToken(token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            Method addOnSuccessListenerMethod = integrityTokenResponse.getClass().getMethod("addOnSuccessListener", OnSuccessListener.class);
            addOnSuccessListenerMethod.invoke(integrityTokenResponse, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops the report while downloads are cancelled. Otherwise it posts OnFail, choosing the
    // error code when the runnable runs: any code becomes DLC_ERROR_NO_INTERNET_CONNECTION (1) if
    // the receiver then reports no connection.
    private static void OnDLCDownloadFailed(long _listener, int _id, int _errorCode) {
        if (downloadsCancelled.get()) {
            Log.w(TAG, "OnDLCDownloadFailed. Downloads cancelled. Listener will not be called");
            return;
        }

        final long listener = _listener;
        final int id = _id;
        final int errorCode = _errorCode;

        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                OnFail(listener, id, NetworkChangeReceiver.connected ? errorCode : DLC_ERROR_NO_INTERNET_CONNECTION);
            }
        });
    }

    // Tracks connectivity from CONNECTIVITY_ACTION broadcasts and forwards each change to native
    // OnInternetConnected or OnInternetDisconnected through RunOnMainThread.
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * Starts true, so failures before the first broadcast keep their own error codes. It is
         * static, so OnDLCDownloadFailed reads it without a receiver instance.
         */
        public static boolean connected = true;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = null;
            if(cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            // A missing ConnectivityManager or no active network both count as disconnected.
            connected = activeNetwork != null && activeNetwork.isConnected();

            if(connected) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnected();
                    }
                };
                RunOnMainThread(runnable);
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        OnInternetDisconnected();
                    }
                };
                RunOnMainThread(runnable);
            }
        }
    }

    // With no active activity the runnable is dropped after a warning, so for example a download
    // that ends after OnDestroy never reports. With a RunnableHandler set, that handler decides
    // the thread.
    public static void RunOnMainThread(@NonNull Runnable runnable) {
        if(activity == null) {
            Log.w(TAG, "RunOnMainThread: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        if(Utils.runnableHandler != null) {
            Utils.runnableHandler.handle(runnable);
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    // Native callbacks; OnFail and OnFinish receive the listener value given to DownloadFile,
    // unchanged.
    public static native void OnPushNotificationAction(byte[] action, String actionIdentifier, boolean local, long timestamp);

    public static native void OnFail(long listener, int id, int errorCode);

    public static native void OnFinish(long listener, int id);

    // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, padding with a
    // zero. For example 0x0A becomes 0x10A, "10a", then "0a".
    @NonNull
    private static String ConvertHashToString(@NonNull byte[] bytes) {
        StringBuilder stringBuffer = new StringBuilder();
        for (byte aByte : bytes) {
            stringBuffer.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }
        return stringBuffer.toString();
    }

    // Both StatFs calls use the long variants, so large volumes do not overflow int.
    private static long GetAvailableBlocks(StatFs stat) {
        return stat.getAvailableBlocksLong();
    }

    private static long GetBlocksSize(StatFs stat) {
        return stat.getBlockSizeLong();
    }

    // Turns each signed byte into 0–255 and pads values below 16 with a zero. For example -1
    // becomes 255, "ff", and 5 becomes "05".
    private static String AsHex(byte[] buf) {
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        int i;
        for (byte aBuf : buf) {
            i = aBuf;
            if (i < 0) {
                i += 256;
            }
            if (i < 16) {
                strbuf.append("0");
            }
            strbuf.append(Long.toString(i, 16));
        }
        return strbuf.toString();
    }

    // OnCalculatedHash runs on a hash pool thread. OnInternetConnected and OnInternetDisconnected
    // go through RunOnMainThread. OnGooglePlayIntegrityToken runs on the Task listener's thread.
    public static native void OnCalculatedHash(int executionId, String fileHash);
    public static native void OnInternetConnected();
    public static native void OnInternetDisconnected();
    public static native void OnGooglePlayIntegrityToken(String token);
}
