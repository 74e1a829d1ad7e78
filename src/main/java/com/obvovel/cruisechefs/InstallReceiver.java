/*
 * A broadcast receiver that passes every intent it receives, with its context, to
 * AppUpdater.handleInstallCommit and does nothing else.
 */
package com.obvovel.cruisechefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovel.chefscore.AppUpdater;

public class InstallReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       AppUpdater.handleInstallCommit(context, intent);
    }
}
