/*
 * Dispatches app-internal broadcasts by action string, either to an InstallerService that
 * downloads, installs or uninstalls the player, manager and updater APKs, or to InstallationUtils
 * to save polling credentials. The service must be injected through setInstallerService first;
 * until then every broadcast is dropped. Install actions go ahead only when the target package is
 * absent or the intent carries the update flag. The three version-update actions also require
 * Globals.isDeviceOwner. The player and manager update paths set the shared Globals.updateRunning
 * flag before downloading, so the download-complete handler can mark the follow-up install
 * broadcast as an update.
 */
package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class LocalBroadcastReceiver extends BroadcastReceiver {
    /**
     * Service that does all the download and install work. It stays null until setInstallerService
     * is called.
     */
    private InstallerService installerService;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no injected service there is nothing to delegate to, so the broadcast is ignored
        // rather than dereferencing null.
        if (installerService == null) {
            return;
        }

        String action = intent.getAction();
        // Stays empty when the update flag is set, so handleInstallOrDownload then receives an
        // empty URL instead of the default-version URL.
        String apkURL = "";
        String versionToInstall, vendor;
        // Set by the download-complete receiver when the downloaded APK came from a version
        // update. It is false for first installs.
        boolean isUpdate = intent.getBooleanExtra("update", false);

        // Handle install actions
        if (Globals.ACTION_INSTALL_PLAYER.equals(action) && (!InstallationUtils.isAppInstalled(context, Globals.PLAYER_PACKAGE) || isUpdate)) {
            try {
                if (!isUpdate) {
                    apkURL = Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk";
                }
                installerService.handleInstallOrDownload(Globals.PLAYER_FILE_NAME, apkURL);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (Globals.ACTION_INSTALL_MANAGER.equals(action) && ( !InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE) || isUpdate)) {
            try {
                // show installing
                if (!InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE)) {
                    MainActivity.showAppInstalling(Globals.MANAGER_PACKAGE);
                }

                if (!isUpdate) {
                    // Unlike the player, default manager builds sit under a default/ path segment
                    // between MANAGER_URL and the version.
                    apkURL = Globals.MANAGER_URL + "default/" + Globals.MANAGER_DEFAULT_VERSION + ".apk";
                }
                installerService.handleInstallOrDownload(Globals.MANAGER_FILE_NAME, apkURL);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Handle update actions when app is device owner
        } else if (Globals.ACTION_UPDATE_PLAYER.equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.PLAYER_PACKAGE);
            // A missing app or an empty version name is treated as 1.0.0, so most requested
            // versions count as newer and start a download.
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            // Both versions are split on dots into component arrays, e.g. 1.2.0 becomes {1, 2, 0},
            // and passed to isNewVersion. An empty requested version skips the update.
            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                // Marks the pending download as an update, so the completion handler adds the
                // update extra to the resulting install broadcast.
                Globals.updateRunning = true;
                installerService.downloadAPK(Globals.PLAYER_URL + versionToInstall + ".apk", Globals.PLAYER_FILE_NAME);
            }

        } else if (Globals.ACTION_INSTALL_UPDATER.equals(action) && Globals.isDeviceOwner) {
            try {
                // An empty URL is passed because this action is sent once an updater download has
                // completed.
                installerService.handleInstallOrDownload(Globals.UPDATER_FILE_NAME, "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (Globals.ACTION_UPDATE_MANAGER.equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            vendor = intent.getStringExtra("vendor");

            // A vendor that is missing from the intent, or empty, falls back to
            // InstallationUtils.retrieveVendor.
            if (vendor == null || vendor.isEmpty()) {
                vendor = InstallationUtils.retrieveVendor(context);
            }

            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.MANAGER_PACKAGE);
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                Globals.updateRunning = true;
                // Manager builds are per vendor. The URL is MANAGER_URL, then the vendor, a slash,
                // the version and .apk.
                installerService.downloadAPK(Globals.MANAGER_URL + vendor + "/" + versionToInstall + ".apk", Globals.MANAGER_FILE_NAME);
            }

        } else if (Globals.ACTION_UPDATE_UPDATER.equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.UPDATER_PACKAGE);
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                installerService.downloadAPK(Globals.UPDATER_URL + versionToInstall + ".apk", Globals.UPDATER_FILE_NAME);
            }

            // Handle other actions
        } else if (Globals.ACTION_INSTALL_APPS.equals(action)) {
            // The service decides which apps still need installing. MainActivity sends this action
            // when it shows the installation screen.
            installerService.checkForAppInstallation();

        } else if (Globals.ACTION_RETRIEVE_CREDENTIALS.equals(action)) {
            String rpi_serial_number = intent.getStringExtra("rpi_serial");
            String uuid = intent.getStringExtra("uuid");
            String auth_hash = intent.getStringExtra("auth_hash");

            // Saves the serial, UUID and auth hash relayed by MyBroadcastReceiver. Any of them is
            // null if its extra was absent.
            InstallationUtils.savePollingData(context, rpi_serial_number, uuid, auth_hash);
        } else if (Globals.ACTION_CHANGE_VENDOR.equals(action)) {
            vendor = intent.getStringExtra("vendor");
            versionToInstall = intent.getStringExtra("version");

            // Construct download url
            String downloadUrl = Globals.MANAGER_URL + vendor + "/" + versionToInstall + ".apk";
            // There is no version comparison or device-owner check here. MyBroadcastReceiver has
            // already set Globals.vendorChange, so when this download completes it asks for the
            // current manager to be uninstalled.
            installerService.downloadAPK(downloadUrl, Globals.MANAGER_FILE_NAME);
        } else if (Globals.ACTION_UNINSTALL_MANAGER.equals(action)) {
            try {
                // An IOException from the uninstall is wrapped in a RuntimeException and rethrown,
                // unlike the install paths, which only print the trace.
                installerService.uninstallManager();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Must be called before broadcasts arrive, because onReceive ignores everything while the
     * service is null.
     */
    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }
}
