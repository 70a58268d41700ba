/*
 * Reacts to the result broadcast of a silent install session and, on success, marks the app as
 * installed in MainActivity. A successful Manager install then sends ACTION_INSTALL_PLAYER as a
 * local broadcast, so the Player is installed only after the Manager.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Objects;

public class InstallCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String apkFileName = intent.getStringExtra("apkFileName");
        // A missing status extra defaults to STATUS_FAILURE, so only an explicit STATUS_SUCCESS
        // goes on; every other status, including a pending user action, is ignored.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_SUCCESS) {
            return;
        }

        if (Objects.equals(apkFileName, Globals.MANAGER_FILE_NAME)) {
            MainActivity.showAppIsInstalled(Globals.MANAGER_PACKAGE);
            Intent installIntent = new Intent(Globals.ACTION_INSTALL_PLAYER);
            LocalBroadcastManager.getInstance(context).sendBroadcast(installIntent);
        } else if (Objects.equals(apkFileName, Globals.PLAYER_FILE_NAME)) {
            MainActivity.showAppIsInstalled(Globals.PLAYER_PACKAGE);
        }
    }
}
