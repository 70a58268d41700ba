package com.welviren.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class LocalBroadcastReceiver extends BroadcastReceiver {
    private InstallerService installerService;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (installerService == null) {
            return;
        }

        String action = intent.getAction();
        String updateFlag = "";
        String versionToInstall, vendor;
        boolean isUpdate = intent.getBooleanExtra("update", false);

        // Handle install actions
        if ("com.welviren.action.INSTALL_APK".equals(action) && (!InstallationUtils.isAppInstalled(context, Globals.PLAYER_PACKAGE) || isUpdate)) {
            try {
                if (!isUpdate) {
                    updateFlag = Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk";
                }
                installerService.handleInstallOrDownload("player.apk", updateFlag);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("com.welviren.action.MANAGER_APK".equals(action) && ( !InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE) || isUpdate)) {
            try {
                // show installing
                if (!InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE)) {
                    MainActivity.showAppInstalling(Globals.MANAGER_PACKAGE);
                }

                if (!isUpdate) {
                    updateFlag = Globals.MANAGER_URL + "default/" + Globals.MANAGER_DEFAULT_VERSION + ".apk";
                }
                installerService.handleInstallOrDownload("manager.apk", updateFlag);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Handle update actions when app is device owner
        } else if ("com.welviren.action.UPDATE_APK".equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.PLAYER_PACKAGE);
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                Globals.updateRunning = true;
                installerService.downloadAPK(Globals.PLAYER_URL + versionToInstall + ".apk", "player.apk");
            }

        } else if ("com.welviren.action.UPDATER_APK".equals(action) && Globals.isDeviceOwner) {
            try {
                installerService.handleInstallOrDownload("updater.apk", "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if ("com.welviren.action.UPDATE_MANAGER".equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            vendor = intent.getStringExtra("vendor");

            if (vendor == null || vendor.isEmpty()) {
                vendor = InstallationUtils.retrieveVendor(context);
            }

            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.MANAGER_PACKAGE);
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                Globals.updateRunning = true;
                installerService.downloadAPK(Globals.MANAGER_URL + vendor + "/" + versionToInstall + ".apk", "manager.apk");
            }

        } else if ("com.welviren.action.UPDATE_UPDATER".equals(action) && Globals.isDeviceOwner) {
            versionToInstall = intent.getStringExtra("version");
            String currentVersionName = InstallationUtils.getAppVersionName(context, Globals.UPDATER_PACKAGE);
            String currentVersion = currentVersionName.isEmpty() ? "1.0.0" : currentVersionName;

            if (!versionToInstall.isEmpty() && InstallationUtils.isNewVersion(currentVersion.split("\\."), versionToInstall.split("\\."))) {
                installerService.downloadAPK(Globals.UPDATER_URL + versionToInstall + ".apk", "updater.apk");
            }

            // Handle other actions
        } else if ("com.welviren.action.INSTALL_APPS".equals(action)) {
            installerService.checkForAppInstallation();

        } else if ("com.welviren.action.RETRIEVE_CREDENTIALS".equals(action)) {
            String rpi_serial_number = intent.getStringExtra("rpi_serial");
            String uuid = intent.getStringExtra("uuid");
            String auth_hash = intent.getStringExtra("auth_hash");

            InstallationUtils.savePollingData(context, rpi_serial_number, uuid, auth_hash);
        } else if ("com.welviren.action.CHANGE_VENDOR".equals(action)) {
            vendor = intent.getStringExtra("vendor");
            versionToInstall = intent.getStringExtra("version");

            // Construct download url
            String downloadUrl = Globals.MANAGER_URL + vendor + "/" + versionToInstall + ".apk";
            installerService.downloadAPK(downloadUrl, "manager.apk");
        } else if ("com.welviren.action.UNINSTALL_MANAGER".equals(action)) {
            try {
                installerService.uninstallManager();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setInstallerService(InstallerService installerService) {
        this.installerService = installerService;
    }
}
