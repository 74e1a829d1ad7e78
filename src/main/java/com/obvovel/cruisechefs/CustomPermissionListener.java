/*
 * Shows a one-time explanation dialog before a permission is requested. Only permissions in the
 * static map have an explanation. Any other permission calls onFailure at once. A
 * SharedPreferences file records, per permission name, whether the dialog has been shown. After
 * the first time, onSuccess runs straight away. Pressing Continue and cancelling both run
 * onSuccess, so once the dialog has shown, the request always goes on.
 */
package com.obvovel.cruisechefs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import com.obvovel.adsystem.PermissionRequest;

import java.util.HashMap;

public class CustomPermissionListener implements PermissionRequest.DialogListener {

    private Activity activity;
    private static final String PREFERENCES = "CustomPermissionListener";
    /**
     * Maps each permission name to the string resource that explains it.
     */
    private static HashMap<String, Integer> permissionExplanations;
    static {
        permissionExplanations = new HashMap<String, Integer>();
        permissionExplanations.put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.access_coarse_location);
        permissionExplanations.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_external_storage);
    }

    public CustomPermissionListener(Activity nativeActivity) {
        activity = nativeActivity;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void OnRequestPermissionDialog(String permission, final Runnable onSuccess, final Runnable onFailure) {
        final Integer messageID = permissionExplanations.get(permission);
        if (messageID == null) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }
        // If message with the specified permission id hasn't been shown to the user yet -- show it
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        // The flag is written before the dialog appears, so a dialog that is dismissed or
        // interrupted is still never shown again.
        if (preferences.getInt(permission, 0) != 1) {
            preferences.edit().putInt(permission, 1).apply();
            // A Thread object is used only as a Runnable. runOnUiThread calls its run method on
            // the main thread, and no new thread is started.
            activity.runOnUiThread(new Thread()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                            android.R.style.Theme_Material_Dialog_Alert);
                    builder.setMessage(
                        activity.getString(messageID));
                    builder.setPositiveButton(activity.getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    });
                    // Dismissing with Back or a tap outside counts the same as Continue.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }
                    });
                    float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
                    TextView title = new TextView(builder.getContext());
                    title.setTextSize(18);
                    title.setTextColor(Color.WHITE);
                    title.setTypeface(null, Typeface.BOLD);
                    title.setGravity(Gravity.START);
                    // Padding is given in dp and scaled to pixels. With density 2.0 it becomes 46,
                    // 42, 44 and 10 px.
                    title.setPadding((int) (23 * density), (int) (21 * density), (int) (22 * density), (int) (5 * density));
                    title.setText(activity.getString(R.string.permission_request_title));
                    title.setSingleLine(false);
                    builder.setCustomTitle(title);
                    builder.create().show();
                }
            });
        } else {
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }
}
