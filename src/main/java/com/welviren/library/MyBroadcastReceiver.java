/*
 * Receives system and external broadcasts and turns them into app-local broadcasts that
 * LocalBroadcastReceiver acts on. For a completed download, it first checks that the download
 * succeeded, then compares the ID with the player, manager and updater download IDs held in
 * Globals and requests the matching install. When Globals.updateRunning is set, it adds the update
 * extra and clears the flag. If a vendor change is in progress, a finished manager download leads
 * to an uninstall request instead, and then Globals.vendorChange is cleared. The external update,
 * credential and vendor-change actions are relayed with their extras copied, and a replaced own
 * package relaunches this app.
 */
package com.welviren.library;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("JORDAN", "JUST RECEIVED INTENT " + intent.getAction());
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // -1 is the fallback when the extra is missing, so that case is rejected below
            // together with failed downloads.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // Verify that the download was successful before proceeding
            if (downloadId == -1 || !InstallationUtils.downloadSuccess(downloadId, context)) {
                return;
            }

            // Check if download is for player apk
            if (downloadId == Globals.playerDownloadId) {
                try {
                    // LocalBroadcastReceiver installs the player only if it is missing or this
                    // intent carries the update extra.
                    Intent installIntent = new Intent(Globals.ACTION_INSTALL_PLAYER);

                    // Add update flag
                    if (Globals.updateRunning) {
                        // Clearing the flag after use stops a later first-install download from
                        // being treated as an update.
                        installIntent.putExtra("update", true);
                        Globals.updateRunning = false;
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(installIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Check if download is for manager apk
            } else if (downloadId == Globals.managerDownloadId) {
                try {
                    // The flag is set when VENDOR_CHANGE arrives below, and a manager download
                    // that completes afterwards is taken as the new vendor's build.
                    if (Globals.vendorChange) {
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        // The uninstall is requested only in device-owner mode. The flag is
                        // cleared either way, and this path sends no install broadcast.
                        if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                            Intent uninstallIntent = new Intent(Globals.ACTION_UNINSTALL_MANAGER);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(uninstallIntent);
                        }
                        Globals.vendorChange = false;
                    } else {
                        Intent installIntent = new Intent(Globals.ACTION_INSTALL_MANAGER);
                        // Add update flag
                        if (Globals.updateRunning) {
                            installIntent.putExtra("update", true);
                            Globals.updateRunning = false;
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(installIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (downloadId == Globals.updaterDownloadId) {
                try {
                    // LocalBroadcastReceiver acts on this only in device-owner mode, installing
                    // the updater from its downloaded file.
                    Intent installIntent = new Intent(Globals.ACTION_INSTALL_UPDATER);

                    // Add update flag
                    if (Globals.updateRunning) {
                        installIntent.putExtra("update", true);
                        Globals.updateRunning = false;
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(installIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("com.welviren.UPDATE_PLAYER".equals(intent.getAction())) {
            try {
                // External actions are re-sent through LocalBroadcastManager, where the install
                // logic listens. A missing version extra is copied as null.
                String version = intent.getStringExtra("version");

                Intent broadcastIntent = new Intent(Globals.ACTION_UPDATE_PLAYER);
                broadcastIntent.putExtra("version", version);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // Start our app
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // ACTION_MY_PACKAGE_REPLACED arrives after this app itself has been updated, so its
            // launcher activity is started again. NEW_TASK is needed because the context here is
            // not an activity.
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } else if ("com.welviren.UPDATE_MANAGER".equals(intent.getAction())) {
            try {
                String version = intent.getStringExtra("version");
                // The vendor may be null or empty, in which case LocalBroadcastReceiver falls back
                // to retrieveVendor.
                String vendor = intent.getStringExtra("vendor");

                Intent broadcastIntent = new Intent(Globals.ACTION_UPDATE_MANAGER);
                broadcastIntent.putExtra("version", version);
                broadcastIntent.putExtra("vendor", vendor);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.welviren.UPDATE_UPDATER".equals(intent.getAction())) {
            try {
                String version = intent.getStringExtra("version");

                Intent broadcastIntent = new Intent(Globals.ACTION_UPDATE_UPDATER);
                broadcastIntent.putExtra("version", version);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.welviren.RETRIEVE_CREDENTIALS".equals(intent.getAction())) {
            try {
                // The credentials are forwarded unchanged, and LocalBroadcastReceiver saves them
                // through savePollingData.
                String rpi_serial_number = intent.getStringExtra("rpi_serial");
                String uuid = intent.getStringExtra("uuid");
                String auth_hash = intent.getStringExtra("auth_hash");

                Intent broadcastIntent = new Intent(Globals.ACTION_RETRIEVE_CREDENTIALS);
                broadcastIntent.putExtra("rpi_serial", rpi_serial_number);
                broadcastIntent.putExtra("uuid", uuid);
                broadcastIntent.putExtra("auth_hash", auth_hash);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("com.welviren.VENDOR_CHANGE".equals(intent.getAction())) {
            // Set before relaying, so it is already true when the resulting manager download
            // completes and is handled by the download branch above.
            Globals.vendorChange = true;
            String vendor = intent.getStringExtra("vendor");
            String versionToInstall = intent.getStringExtra("version");

            Intent broadcastIntent = new Intent(Globals.ACTION_CHANGE_VENDOR);
            broadcastIntent.putExtra("vendor", vendor);
            broadcastIntent.putExtra("version", versionToInstall);
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }
}
