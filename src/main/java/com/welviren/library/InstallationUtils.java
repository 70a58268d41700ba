/*
 * Static helpers that query installed packages through PackageManager, check device-owner status,
 * compare version parts, save values to a Properties config file in the app's files directory, and
 * read a DownloadManager entry's status. Lookups catch a missing package and return a fallback
 * value instead: false, -1, "" or "default". Both save methods load the existing file first, so
 * each one sets only its own keys and keeps the rest.
 */
package com.welviren.library;

import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class InstallationUtils {

    /**
     * The class only has static methods, so it cannot be instantiated.
     */
    private InstallationUtils() {
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        boolean applicationInstalled = false;
        try {
            // A missing package throws NameNotFoundException, which skips the assignment, so the
            // method returns false instead of throwing.
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            applicationInstalled = (info != null);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return applicationInstalled;
    }

    public static int getAppVersionCode(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = -1;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // From API 28 the version code is a long, and the cast keeps its low 32 bits. If the
            // package is not found, the result stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    public static String getAppVersionName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            // From API 33 the overload that takes PackageInfoFlags is used; older releases use the
            // int-flags overload. A missing package leaves "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                versionName = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Compares numeric parts left to right and stops at the first difference; the result is true
     * only if that part is larger in newVersion. Example: installed {"2","4","1"} against
     * {"2","5","0"} ties on part 0, then 4<5 gives true. Against {"2","3","9"}, 4>3 breaks with
     * false. Identical arrays give false. The loop runs over installedVersion's length, and
     * Integer.parseInt throws NumberFormatException on any non-numeric part.
     */
    public static Boolean isNewVersion(String[] installedVersion, String[] newVersion) {
        Boolean newVER=false;

        for (int i=0; i<installedVersion.length; i++) {
            if (Integer.parseInt(installedVersion[i]) < Integer.parseInt(newVersion[i])) {
                newVER=true;
                break;
            }
            if (Integer.parseInt(installedVersion[i]) > Integer.parseInt(newVersion[i])) {
                break;
            }
        }
        return newVER;
    }



    /**
     * Saves serial, UUID and Auth hash to the config.txt
     **/
    public static void savePollingData(Context context, String serial, String uuid, String authHash) {
        try {
            File file = new File(context.getFilesDir(), Globals.CONFIG_FILE_NAME);

            Properties props = new Properties();
            // The file is loaded before writing because store rewrites the whole file. Without
            // this, keys written elsewhere, such as vendor from saveVendor, would be lost.
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }
            }
            props.setProperty("rpi_serial", serial);
            props.setProperty("uuid", uuid);
            props.setProperty("auth_hash", authHash);

            // Writes every loaded property plus the three new ones, with "Config Settings" as the
            // header comment.
            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos, "Config Settings");
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveVendor(Context context, String vendor) {
        try {
            File file = new File(context.getFilesDir(), Globals.CONFIG_FILE_NAME);

            Properties props = new Properties();
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }
            }
            // Only the vendor key changes. Unlike savePollingData, an IOException here is dropped
            // without being printed.
            props.setProperty("vendor", vendor);

            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos, "Config Settings");
        }  catch(IOException e) {}
    }

    public static String retrieveVendor(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String vendor = "default";

        try {
            // The vendor comes from the "__vendor__" meta-data in the Manager package's manifest,
            // not from the config file that saveVendor writes. The result is "default" if the
            // Manager is not installed, has no meta-data, or lacks that key.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(Globals.MANAGER_PACKAGE, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            if (bundle != null) {
                vendor = bundle.getString("__vendor__", "default");
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return vendor;
    }

    public static Boolean downloadSuccess(long downloadId, Context context) {

        int downloadStatus = 0;
        Boolean isStatusSuccess = false;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor downloadCursor = downloadManager.query(query);
        // A null cursor, or an empty one for an unknown id, leaves the result false.
        if(downloadCursor!=null && downloadCursor.moveToFirst()) {
            downloadStatus = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            // Paused, pending, running and failed all leave false. Only STATUS_SUCCESSFUL sets
            // true, then falls through to the FAILED case's break.
            switch (downloadStatus) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    isStatusSuccess = true;
                case DownloadManager.STATUS_FAILED:
                    break;
            }

            downloadCursor.close();
        }

        return isStatusSuccess;
    }
}
