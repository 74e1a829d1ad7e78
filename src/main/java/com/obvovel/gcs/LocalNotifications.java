/*
 * Shows notifications at a later time. Schedule takes the next id from a counter in private
 * preferences, adds it to the stored list, and sets a wake-up alarm whose broadcast carries the
 * message and options to Receiver. Receiver builds the notification from those extras and posts it
 * under the same id, with PendingIntents that open the configured activity. That one id serves as
 * the alarm's request code, the notification id and the stored entry. This is how
 * DismissAllLocalNotifications finds both pending alarms and posted notifications.
 */
package com.obvovel.gcs;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

/**
 * Local notifications through AlarmManager. When its alarm fires, Receiver posts the notification
 * on the channel named by the meta-data com.obvovel.gcs.notification_channel_id; tapping it opens
 * the activity named by com.obvovel.gcs.notification_activity with the intent that
 * Utils.OnNewIntent reads: an action and a "notification" bundle with message, local and id.
 * The ids of the scheduled notifications are kept in preferences until they are all dismissed, so
 * that their alarms and shown notifications can be removed after a restart.
 */
public class LocalNotifications {
    private static final String TAG = "GCSLocalNotifications";
    /**
     * Name of the private preferences file that holds the scheduled list and the id counter.
     */
    private static final String PREFERENCES = "GCS::LOCAL_NOTIFICATIONS";
    /**
     * Key of a JSON array text of the ids scheduled since the last dismissal, such as [0,1,2].
     */
    private static final String SCHEDULED = "SCHEDULED";
    /**
     * Key of the id the next Schedule will use. Dismissal leaves it, so a new alarm never reuses a
     * cancelled id's request code.
     */
    private static final String NEXT_ID = "NEXT_ID";
    /** The action reported for a tap on the notification itself. */
    public static final String DEFAULT_ACTION = "default";

    /**
     * Created once by GetInstance and kept for the life of the process.
     */
    private static LocalNotifications instance = null;
    private final Context context;

    private LocalNotifications(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static synchronized LocalNotifications GetInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is stored, so the long-lived instance holds no reference to
            // a caller's activity.
            instance = new LocalNotifications(context.getApplicationContext());
        }
        return instance;
    }

    public void ScheduleLocalNotification(@NonNull String message, long timeInSeconds) {
        // No button and no data. Receiver then finds a null optOut and adds no action, and the
        // opened activity gets a null data string.
        Schedule(message, null, null, timeInSeconds, null);
    }

    public void ScheduleLocalNotification(@NonNull String message, @NonNull String optOut, @NonNull String optOutAction, long timeInSeconds, @NonNull String data) {
        // optOut is the button label, and optOutAction is the intent action the activity receives
        // when that button is tapped. data goes unchanged to both taps.
        Schedule(message, optOut, optOutAction, timeInSeconds, data);
    }

    /** Cancels the scheduled notifications and removes the shown ones. */
    public synchronized void DismissAllLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONArray scheduled = Scheduled();
        for (int i = 0; i < scheduled.length(); ++i) {
            int id = scheduled.optInt(i);
            // A bare Intent to Receiver matches the one built in Schedule, because PendingIntent
            // matching ignores extras and compares the request code, here the id. FLAG_NO_CREATE
            // returns null instead of creating one when none exists.
            PendingIntent alarm = PendingIntent.getBroadcast(context, id, new Intent(context, Receiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarm != null) {
                alarmManager.cancel(alarm);
                // Also cancels the PendingIntent itself, so a later lookup for this id finds
                // nothing.
                alarm.cancel();
            }
            // Runs whether or not an alarm was found, so notifications whose alarm already fired
            // are removed too.
            notificationManager.cancel(id);
        }
        // Only the list is cleared and NEXT_ID stays: after ids 0, 1 and 2 are dismissed, the next
        // Schedule still gets 3.
        Preferences().edit().remove(SCHEDULED).apply();
    }

    private synchronized void Schedule(@NonNull String message, @Nullable String optOut, @Nullable String optOutAction, long timeInSeconds, @Nullable String data) {
        SharedPreferences preferences = Preferences();
        int id = preferences.getInt(NEXT_ID, 0);
        // Reads, increments and appends in one edit. For example, NEXT_ID 2 and SCHEDULED [0,1]
        // give id 2, then NEXT_ID 3 and [0,1,2]. apply writes to disk later but updates the
        // in-memory values at once, so the next call sees them.
        preferences.edit().putInt(NEXT_ID, id + 1).putString(SCHEDULED, Scheduled().put(id).toString()).apply();

        Intent intent = new Intent(context, Receiver.class)
                .putExtra("id", id)
                .putExtra("message", message)
                .putExtra("optOut", optOut)
                .putExtra("optOutAction", optOutAction)
                .putExtra("data", data);
        // The id as request code keeps each alarm separate; with a shared code,
        // FLAG_UPDATE_CURRENT would replace the earlier alarm's extras. Newer Android targets
        // require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds become wall-clock milliseconds: 60 gives now plus 60000 ms. set may deliver
        // later than asked on newer Android versions.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInSeconds * 1000, alarm);
        Log.d(TAG, "Scheduled notification " + id + " in " + timeInSeconds + " s");
    }

    @NonNull
    private SharedPreferences Preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @NonNull
    private JSONArray Scheduled() {
        try {
            // A missing key reads as an empty array. Text that doesn't parse also gives an empty
            // array, so the next Schedule overwrites it with just the new id.
            return new JSONArray(Preferences().getString(SCHEDULED, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Posts a notification whose alarm fired. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the manifest has no meta-data, metaData is null and the calls on it throw.
                // The catch below logs that, and nothing is posted.
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                int id = intent.getIntExtra("id", 0);
                String message = intent.getStringExtra("message");
                // Looks up the drawable by name; 0 means there is none, and the app icon is used
                // instead.
                int icon = context.getResources().getIdentifier("ic_stat_notify", "drawable", context.getPackageName());

                // Tapping the body sends DEFAULT_ACTION with button 0, and auto-cancel removes the
                // notification on that tap. The notification is then posted under the alarm's id,
                // which dismissal cancels.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, metaData.getString("com.obvovel.gcs.notification_channel_id"))
                        .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(Open(context, metaData, id, message, DEFAULT_ACTION, intent.getStringExtra("data"), 0));
                String optOut = intent.getStringExtra("optOut");
                // The button exists only when a label was scheduled, which the one-argument
                // overload never gives.
                if (optOut != null) {
                    builder.addAction(0, optOut,
                            Open(context, metaData, id, message, intent.getStringExtra("optOutAction"), intent.getStringExtra("data"), 1));
                }
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
            } catch (Exception e) {
                Log.e(TAG, "Cannot post notification: " + e);
            }
        }

        @NonNull
        private static PendingIntent Open(@NonNull Context context, @NonNull Bundle metaData, int id, String message, String action, @Nullable String data, int button) {
            Bundle notification = new Bundle();
            notification.putString("message", message);
            notification.putBoolean("local", true);
            notification.putInt("id", id);
            notification.putString("data", data);
            // The activity sees the chosen action: DEFAULT_ACTION for the body, or optOutAction
            // for the button. NEW_TASK lets a receiver's context start an activity, and SINGLE_TOP
            // hands the intent to an instance already on top.
            Intent open = new Intent(action)
                    .setClassName(context, metaData.getString("com.obvovel.gcs.notification_activity"))
                    .putExtra("notification", notification)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // id * 2 + button gives each notification two codes of its own: id 5 uses 10 and 11,
            // and id 6 uses 12 and 13. Shared codes would let FLAG_UPDATE_CURRENT overwrite
            // another notification's bundle, since intents with the same action and class match
            // regardless of extras.
            return PendingIntent.getActivity(context, id * 2 + button, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }
}
