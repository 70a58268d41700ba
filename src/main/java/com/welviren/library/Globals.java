/*
 * Holds process-wide constants and shared static state for installing and updating three companion
 * apps (player, manager, updater): intent action strings, APK file names, download ids and status
 * flags. initGlobalValues fills the package names, download URLs and default versions from this
 * app's manifest meta-data, so it must run before code reads those fields, which stay null until
 * then.
 */
package com.welviren.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Objects;

public class Globals {
    public static final String ACTION_INSTALL_APPS = "com.welviren.action.INSTALL_APPS";
    public static final String ACTION_RETRIEVE_CREDENTIALS = "com.welviren.action.RETRIEVE_CREDENTIALS";
    public static final String ACTION_CHANGE_VENDOR = "com.welviren.action.CHANGE_VENDOR";
    public static final String PLAYER_FILE_NAME = "player.apk";
    public static final String ACTION_INSTALL_PLAYER = "com.welviren.action.INSTALL_APK";
    public static final String ACTION_UPDATE_PLAYER = "com.welviren.action.UPDATE_APK";
    /**
     * Static, so one value is shared by every caller in the process; it starts at 0L.
     */
    public static Long playerDownloadId = 0L;
    public static String PLAYER_PACKAGE;
    public static final String MANAGER_FILE_NAME = "manager.apk";
    public static final String ACTION_INSTALL_MANAGER = "com.welviren.action.MANAGER_APK";
    public static final String ACTION_UNINSTALL_MANAGER = "com.welviren.action.UNINSTALL_MANAGER";
    public static final String ACTION_UPDATE_MANAGER = "com.welviren.action.UPDATE_MANAGER";
    public static Long managerDownloadId = 0L;
    public static String MANAGER_PACKAGE;
    public static final String UPDATER_FILE_NAME = "updater.apk";
    public static final String ACTION_UPDATE_UPDATER = "com.welviren.action.UPDATE_UPDATER";
    public static final String ACTION_INSTALL_UPDATER = "com.welviren.action.UPDATER_APK";
    public static String UPDATER_PACKAGE;
    /**
     * Mutable shared flags with no synchronization, starting false.
     */
    public static Boolean updateRunning = false;
    public static Boolean isDeviceOwner = false;
    public static Boolean vendorChange = false;
    public static final String CONFIG_FILE_NAME = "config.txt";
    public static Long updaterDownloadId = 0L;
    public static String MANAGER_URL;
    public static String MANAGER_DEFAULT_VERSION;
    public static String PLAYER_URL;
    public static String PLAYER_DEFAULT_VERSION;
    public static String UPDATER_URL;
    public static String UPDATER_DEFAULT_VERSION;
    public static String TWIN_POLLING_URL = "https://polling.example/app/device";

    public static void initGlobalValues(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; without it the bundle below
            // would be null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest declares no meta-data this is null, and the getString calls throw
            // NullPointerException.
            Bundle bundle = applicationInfo.metaData;

            // A key missing from the manifest yields null for that field.
            PLAYER_PACKAGE = bundle.getString("__player_package__");
            PLAYER_URL = bundle.getString("__player_url__");
            PLAYER_DEFAULT_VERSION = bundle.getString("__player_default_version__");

            MANAGER_PACKAGE = bundle.getString("__manager_package__");
            MANAGER_URL = bundle.getString("__manager_url__");
            MANAGER_DEFAULT_VERSION = bundle.getString("__manager_default_version__");

            // Not read from meta-data: one exact player package selects the first updater package,
            // and any other value, null included, selects the second; Objects.equals tolerates a
            // null PLAYER_PACKAGE.
            UPDATER_PACKAGE = Objects.equals(PLAYER_PACKAGE, "com.dsplayer.android") ? "com.welviren.androidupdater" : "com.yodeck.androidupdater";
            UPDATER_URL = bundle.getString("__updater_url__");
            UPDATER_DEFAULT_VERSION = bundle.getString("__updater_default_version__");

        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception, so a failed lookup of this app's own package aborts the
            // caller unchecked.
            throw new RuntimeException(e);
        }
    }

}
