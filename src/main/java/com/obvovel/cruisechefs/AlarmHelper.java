/*
 * Schedules local notifications with AlarmManager and cancels them in bulk. SetNotification puts
 * the title, body, image name and optional URL into a broadcast Intent for the nested
 * AlarmReceiver. It sets a wake-up alarm that many seconds ahead and saves the alarm's request
 * code in the "alerts" SharedPreferences under a key numbered by notificationCount.
 * CancelNotifications reads those numbered keys back, rebuilds matching PendingIntents to cancel
 * the alarms, clears posted notifications and resets the counter. When an alarm fires,
 * AlarmReceiver posts the notification, and tapping it opens MainActivity.
 */
package com.obvovel.cruisechefs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmHelper {
  public AlarmHelper(Activity activity) { this.activity = activity; }

  /**
   * delay is in seconds and img names a drawable resource. img and customUrl are dereferenced, so
   * pass an empty string rather than null to leave them out.
   */
  public void SetNotification(long delay, String title, String text, String img, String customUrl) {
    // A zero or negative delay schedules nothing and leaves the counter unchanged.
    if (delay <= 0) return;
    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent(activity, AlarmReceiver.class);
    intent.putExtra("title", title);
    intent.putExtra("body", text);
    // Pre-incrementing from -1 makes the first id 0. The same number is AlarmReceiver's notify id
    // and the suffix of the stored key, so one instance counts 0, 1, 2 and so on.
    intent.putExtra("id", ++notificationCount);
    if (!customUrl.isEmpty()) {
      intent.putExtra("data", customUrl);
    }
    if (!img.isEmpty()) {
      intent.putExtra("image", img);
    }

    // Intents that differ only in extras match as PendingIntents, so a distinct request code keeps
    // each alarm separate. The time is truncated to int, and adding the count keeps two alarms set
    // within the same millisecond apart.
    final int id = (int) System.currentTimeMillis() + notificationCount;
    final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, flags);

    // RTC_WAKEUP runs on wall-clock time and wakes the device, so a delay of 90 fires 90000 ms
    // from now.
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delay * 1000), pendingIntent);

    final SharedPreferences pendingNotifications = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pendingNotifications.edit();
    // Saving the request code lets CancelNotifications rebuild the same PendingIntent. commit
    // writes to disk before the method returns.
    editor.putInt("alertid" + notificationCount, id);
    editor.commit();

    Log.d(TAG, "Created pending intent with id " + id + " after " + delay + " seconds");
  }

  public void CancelNotifications() {

    final SharedPreferences pendingNotifications = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pendingNotifications.edit();
    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(activity, AlarmReceiver.class);

    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // This clears every notification the app has posted, not only the ones from these alarms.
    notificationManager.cancelAll();

    // Removals stay in the editor until commit, so getAll().size() keeps the starting entry count
    // for the whole loop. Keys are read from alertid0 upward, the numbering SetNotification uses.
    for (int i = 0; i < pendingNotifications.getAll().size(); ++i) {
      final int id = pendingNotifications.getInt("alertid" + i, -1);
      if (id != -1) {
        // The rebuilt Intent has no extras, but PendingIntent matching ignores extras. The
        // component and the stored request code are enough to identify the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final boolean found = (pendingIntent != null);
        if (found) {
          alarmManager.cancel(pendingIntent);
          pendingIntent.cancel();
        }
        editor.remove("alertid" + i);
        Log.d(TAG, "Removed intent with id " + id);
      }
    }
    // Resetting to -1 makes the next SetNotification start again at alertid0.
    notificationCount = -1;
    editor.commit();
  }

  private final Activity activity;
  private int notificationCount = -1;
  private static final String TAG = "AlarmHelper";

  public static class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Ring ring ring!");
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      final Intent mainIntent = new Intent(context, MainActivity.class);
      // Open existing activity instead of creating and stacking new one
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
      // PendingIntent to MainActivity.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, flags);

      final String NOTIFICATION_CHANNEL_ID = "AirplaneChefNotificationChannel";
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
            context.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
      }

      final boolean hasImage = intent.getStringExtra("image") != null &&
              intent.getStringExtra("image").length() > 0;
      Notification notification;
      if (hasImage)
      {
        // Looks up the image extra as a drawable name in this package, and the decoded bitmap
        // becomes the large icon.
        int id = context.getResources().getIdentifier(intent.getStringExtra("image"), "drawable", context.getPackageName());
        notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setAutoCancel(true)
            .setContentTitle(intent.getCharSequenceExtra("title"))
            .setContentText(intent.getCharSequenceExtra("body"))
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(pendingIntent)
            .setLargeIcon(BitmapFactory.decodeResource(
                context.getResources(),
                id,
                new BitmapFactory.Options()))
            .build();
      }
      else {
      notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
          .setAutoCancel(true)
          .setContentTitle(intent.getCharSequenceExtra("title"))
          .setContentText(intent.getCharSequenceExtra("body"))
          .setDefaults(Notification.DEFAULT_ALL)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setSmallIcon(R.drawable.ic_stat_notify)
          .setContentIntent(pendingIntent)
          .build();
      }
      try {
        // A distinct id extra keeps each alarm a separate notification, and 1 is used if the extra
        // is missing. A SecurityException from notify is swallowed, so onReceive still returns
        // normally.
        notificationManager.notify(intent.getIntExtra("id", 1), notification);
      } catch(SecurityException ex) {
        // Don't handle the exception
      }
    }
  }
}
