package com.welviren.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part of a run on the Robolectric device: the device's state, and what the device
 * itself does (creating a started service, finishing a download, running scheduled work).
 */
final class Device {
    static final String PLAYER = "com.dsplayer.android";
    static final String MANAGER = "com.dsplayer.manager";
    /** WorkManager's worker executor: started work waits here until runWork. */
    static final Queue<Runnable> work = new ConcurrentLinkedQueue<>();

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh device: what the app's process and the device kept from an earlier run is gone. */
    static void reset() throws Exception {
        // Download ids of 0 mean none asked for; the request below takes id 0, so no download the
        // app asks for can match these fields.
        Globals.playerDownloadId = 0L;
        Globals.managerDownloadId = 0L;
        Globals.updaterDownloadId = 0L;
        Globals.updateRunning = false;
        Globals.isDeviceOwner = false;
        Globals.vendorChange = false;
        InstallerService.isRunning = false;
        // A real DownloadManager hands out no id 0
        app().getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/other.apk")));

        // Android names the app's process after its package; WorkManager runs work only there
        app().getApplicationInfo().processName = app().getPackageName();
        // The process's singletons, as a new process has them
        clear(LocalBroadcastManager.class, "mInstance");
        // WorkManager.initialize throws if an instance is already set, so both static instances
        // are cleared first.
        clear(WorkManagerImpl.class, "sDelegatedInstance", "sDefaultInstance");
        // Work queued in an earlier test would otherwise run in this one.
        work.clear();
        // This executor only queues, so work runs on the test thread when runWork polls it, never
        // on a thread of its own.
        WorkManager.initialize(app(), new Configuration.Builder().setExecutor(work::add).build());
    }

    /**
     * Sets each named static field to null; getDeclaredField throws NoSuchFieldException if the
     * library has no such field, and reset fails with it.
     */
    private static void clear(Class<?> type, String... staticFields) throws Exception {
        for (String name : staticFields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void setDeviceOwner() {
        shadowOf(app().getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app(), MyDeviceAdminReceiver.class));
    }

    static void install(String packageName, String versionName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app().getPackageManager()).installPackage(info);

        // A MAIN/LAUNCHER activity is what lets getLaunchIntentForPackage return an intent for the
        // package.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Starts the app from the launcher, and creates the service that it asked for. */
    static MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Robolectric only records startService, so the service is built here from the recorded
        // intent; startCommand(0, 1) means no flags, start id 1.
        Intent service = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(InstallerService.class, service).create().startCommand(0, 1);
        idle();
        return activity;
    }

    /** Runs what the main thread has due; a bounded number of tasks, so that an endless chain fails instead of hanging. */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Lets the device's clock run on, and the main thread with it. */
    static void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(app().getSystemService(DownloadManager.class));
    }

    static long lastDownloadId() {
        // Ids count up from 0 in request order, so the last one is the count minus 1; after reset
        // alone this is 0, reset's own request.
        return downloads().getRequestCount() - 1;
    }

    static String downloadUrl(long id) {
        return shadowOf(downloads().getRequest(id)).getUri().toString();
    }

    static String lastDownloadUrl() {
        return downloadUrl(lastDownloadId());
    }

    /** The download ends with this status; a successful one leaves its APK in the Download folder. */
    static void finishDownload(long id, int status) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        shadowOf(request).setStatus(status);
        // The APK's file name is the request's title, so the app must give its requests the APK
        // name as title.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            apkInDownloads(shadowOf(request).getTitle().toString());
        }
        // Failed downloads broadcast too, as on Android, so the app's receiver has to read the
        // status itself.
        broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    static void apkInDownloads(String apkFileName) throws Exception {
        File file = new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An APK is a ZIP file, which starts with these two bytes; nothing more is written.
            out.write(new byte[] {'P', 'K'});
        }
    }

    /** Lets the work that WorkManager started run. */
    static void runWork() throws InterruptedException {
        // Waits up to 500 × 10 ms = 5 s for work to reach the queue, running the main thread in
        // between.
        for (int i = 0; i < 500 && work.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        if (work.isEmpty()) {
            throw new AssertionError("WorkManager started no work");
        }
        // Polls until empty, so work added by a runnable that runs here also runs.
        for (Runnable runnable; (runnable = work.poll()) != null; ) {
            runnable.run();
        }
        idle();
    }
}
