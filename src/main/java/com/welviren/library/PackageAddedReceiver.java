/*
 * Reacts to a newly added package by chaining installs and returning to the launcher screen. On a
 * non-device-owner, a fresh manager install shows the manager tick and installs the default player
 * build, unless the player exists and no updateFlag extra is set. Otherwise, once both apps are
 * installed, MainActivity is brought forward after one second. setInstallerService must be called
 * before the first branch runs.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.IOException;

public class PackageAddedReceiver extends BroadcastReceiver {
    private InstallerService installerService;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent data is a package: URI, so its scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        Boolean updateFlag = intent.getBooleanExtra("updateFlag", false);

        // Check if manager is just installed and won't install player if it's already installed
        if (!Globals.isDeviceOwner && packageName.equals(Globals.MANAGER_PACKAGE) && (!InstallationUtils.isAppInstalled(context, Globals.PLAYER_PACKAGE) || updateFlag)) {
            try {
                MainActivity.showAppIsInstalled(Globals.MANAGER_PACKAGE);

                installerService.handleInstallOrDownload(Globals.PLAYER_FILE_NAME, Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // If all installation are done
        } else if (InstallationUtils.isAppInstalled(context, Globals.PLAYER_PACKAGE)
                && InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE)) {
            // Bring the main screen to the foreground after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent launchIntent = new Intent(context, MainActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            }, 1000);
        }
    }

    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }
}
