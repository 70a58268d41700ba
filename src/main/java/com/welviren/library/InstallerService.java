/*
 * A foreground service that installs the Manager and Player apps and downloads APKs. In onCreate
 * it registers LocalBroadcastReceiver for the install, update, credential, vendor and uninstall
 * actions, and PackageAddedReceiver for package-added broadcasts; each receiver holds a reference
 * back to this service. For each APK, it shows an installing state in MainActivity. If the file is
 * already in the external Downloads directory, it installs it: silently through a PackageInstaller
 * session when device owner, otherwise through the system install prompt. If not, it queues a
 * DownloadManager download and stores the id in Globals. Results of silent installs go to
 * InstallCompletedReceiver.
 */
package com.welviren.library;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class InstallerService extends Service {
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    /**
     * Static, so other classes can test whether the service exists without holding an instance. It
     * is true from onCreate until onDestroy.
     */
    public static Boolean isRunning = false;
    private LocalBroadcastReceiver myLocalReceiver;
    private PackageAddedReceiver myPackageAddedReceiver;
    private static final String CHANNEL_ID = "InstallerModuleChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        adminComponent = new ComponentName(this, MyDeviceAdminReceiver.class);
        // Caches device-owner status once at creation for the check below. handleInstallOrDownload
        // checks again on every call instead.
        Globals.isDeviceOwner = InstallationUtils.isDeviceOwner(this);

        myLocalReceiver = new LocalBroadcastReceiver();
        // Each receiver gets its service reference before it is registered below, so no broadcast
        // can reach it without one.
        myLocalReceiver.setInstallerService(this);

        myPackageAddedReceiver = new PackageAddedReceiver();
        myPackageAddedReceiver.setInstallerService(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Globals.ACTION_INSTALL_PLAYER);
        intentFilter.addAction(Globals.ACTION_INSTALL_MANAGER);
        intentFilter.addAction(Globals.ACTION_INSTALL_UPDATER);
        intentFilter.addAction(Globals.ACTION_UPDATE_PLAYER);
        intentFilter.addAction(Globals.ACTION_UPDATE_MANAGER);
        intentFilter.addAction(Globals.ACTION_UPDATE_UPDATER);
        intentFilter.addAction(Globals.ACTION_INSTALL_APPS);
        intentFilter.addAction(Globals.ACTION_RETRIEVE_CREDENTIALS);
        intentFilter.addAction(Globals.ACTION_CHANGE_VENDOR);
        intentFilter.addAction(Globals.ACTION_UNINSTALL_MANAGER);


        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, and a filter with no data scheme
        // would not match them.
        packageIntentFilter.addDataScheme("package");


        LocalBroadcastManager.getInstance(this).registerReceiver(myLocalReceiver, intentFilter);
        // Registered with the system rather than LocalBroadcastManager, because package-added
        // broadcasts come from the platform.
        registerReceiver(myPackageAddedReceiver, packageIntentFilter, Context.RECEIVER_EXPORTED);

        // On a cold start the INSTALL_APPS of MainActivity went out before myLocalReceiver was registered
        if (Globals.isDeviceOwner) {
            checkForAppInstallation();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;

        // Undoes both registrations from onCreate, so the receivers stop calling into the
        // destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myLocalReceiver);
        unregisterReceiver(myPackageAddedReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On API 26+ a notification needs an existing channel. Creating a channel that already
        // exists does not add a second one.
        createNotificationChannel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("App Service")
                .setContentText("Running in background")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = notificationBuilder.build();

        // Runs on every start command and reuses notification id 1, so repeated starts update one
        // notification rather than adding more.
        startForeground(1, notification);

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Installs Manager if missing, otherwise Player if missing
     */
    public void checkForAppInstallation() {
        try {
            // Handles at most one app per call, Manager first. The Player is only considered once
            // the Manager is present; after a silent Manager install, InstallCompletedReceiver
            // triggers the Player itself.
            if (!InstallationUtils.isAppInstalled(this, Globals.MANAGER_PACKAGE)) {
                handleInstallOrDownload(Globals.MANAGER_FILE_NAME, Globals.MANAGER_URL + "default/" + Globals.MANAGER_DEFAULT_VERSION + ".apk");
            } else {
                if (!InstallationUtils.isAppInstalled(this, Globals.PLAYER_PACKAGE)) {
                    handleInstallOrDownload(Globals.PLAYER_FILE_NAME, Globals.PLAYER_URL + Globals.PLAYER_DEFAULT_VERSION + ".apk");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to install APK", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A file already in Downloads is installed without checking its version. Only a missing file
     * is downloaded. An empty URL means "install if present", so nothing happens when the file is
     * absent.
     */
    public void handleInstallOrDownload(String apkFileName, String apkURL) throws IOException {
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);

        // The installing state is shown before either path, whether the app is then installed now
        // or downloaded first.
        handleAppInstalling(apkFileName);

        if (apkFile.exists()) {
            if (InstallationUtils.isDeviceOwner(this)) {
                installOrUpdateApkSilently(apkFileName);
            } else {
                installThroughPrompt(apkFileName);
            }
        } else {
            if (!apkURL.isEmpty()) {
                downloadAPK(apkURL, apkFileName);
            }
        }
    }

    private void handleAppInstalling(String apkFileName) {
        // Only the Player and Manager files, and only while their app is absent, change
        // MainActivity. Updates to installed apps and any other file name show nothing.
        if (Objects.equals(apkFileName, Globals.PLAYER_FILE_NAME)) {
            if (!InstallationUtils.isAppInstalled(this, Globals.PLAYER_PACKAGE)) {
                MainActivity.showAppInstalling(Globals.PLAYER_PACKAGE);
            }
        } else if (Objects.equals(apkFileName, Globals.MANAGER_FILE_NAME)) {
            if (!InstallationUtils.isAppInstalled(this, Globals.MANAGER_PACKAGE)) {
                MainActivity.showAppInstalling(Globals.MANAGER_PACKAGE);
            }
        }
    }

    private void installOrUpdateApkSilently(String apkFileName) throws IOException {
        Log.i("InstallerTag", "INSTALL OR UPDATE SILENTLY! " + apkFileName);
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();

        // Step 1: Create a session
        int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // The session must be opened by id before APK bytes can be written to it. Any IOException
        // goes to the caller.
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);

        // Step 2: Write the APK file to the session
        try (InputStream in = new FileInputStream(apkFile);
                OutputStream out = session.openWrite(apkFileName, 0, apkFile.length())) {
            // Copies the file in 64 KiB chunks until read returns -1, into a session stream sized
            // to the file's length.
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Flushes the written bytes to storage before the session is committed.
            session.fsync(out);
        }

        // Step 3: Commit the session; InstallCompletedReceiver is notified of the result
        Intent intent = new Intent(this, InstallCompletedReceiver.class);
        intent.putExtra("apkFileName", apkFileName);

        // Using the session id as request code keeps each install's PendingIntent separate, so one
        // file name extra cannot overwrite another. FLAG_MUTABLE lets the installer add
        // EXTRA_STATUS to the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, PendingIntent.FLAG_MUTABLE);
        session.commit(pendingIntent.getIntentSender());

        // Closing releases this handle only; the committed install keeps running and reports to
        // the receiver.
        session.close();
    }

    private void installThroughPrompt(String apkFileName) {
        File apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);

        // The authority must match a FileProvider declared for this package. The grant flag below
        // lets the installer activity read the content URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed to start an activity from a service
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant permission to read the file
        startActivity(intent);
    }


    /**
     * Downloads APK and sets download ID to Global Variable
     **/
    public void downloadAPK(String url, String apkFileName) {
        Log.i("InstallerTag", "TIME TO DOWNLOAD " + url + " "+ apkFileName);
        // Removes an earlier copy so the new download is saved under exactly the name the install
        // methods read.
        File previousApkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkFileName);
        // Check if the APK already exists, and delete it if necessary
        if (previousApkFile.exists()) {
            previousApkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading APK");
        request.setTitle(apkFileName);

        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, apkFileName);
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once. The id is stored by the file's role so the download can later
        // be checked with downloadSuccess. Ids for other file names are not stored.
        Long downloadId = downloadManager.enqueue(request);

        if (apkFileName.equals(Globals.PLAYER_FILE_NAME)) {
            Globals.playerDownloadId = downloadId;
        } else if (apkFileName.equals(Globals.MANAGER_FILE_NAME)) {
            Globals.managerDownloadId = downloadId;
        } else if (apkFileName.equals(Globals.UPDATER_FILE_NAME)) {
            Globals.updaterDownloadId = downloadId;
        }

        Toast.makeText(this, "Downloading APK...", Toast.LENGTH_SHORT).show();
    }

    public void uninstallManager() throws IOException {
        final Context context = this;
        PackageInstaller packageInstaller = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(Globals.MANAGER_PACKAGE);

        // The session itself is not used to uninstall; its id only serves as the PendingIntent
        // request code.
        int sessionId = packageInstaller.createSession(params);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, intent, PendingIntent.FLAG_IMMUTABLE);
        // The status callback is only a plain ACTION_MAIN broadcast, so completion is found by
        // polling below.
        packageInstaller.uninstall(Globals.MANAGER_PACKAGE, pendingIntent.getIntentSender());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks every 2 seconds, starting 2 seconds after the request. Polling continues
                // while the package remains. Once it is gone, ACTION_INSTALL_MANAGER is sent
                // locally; this service's local receiver is registered for that action.
                if (InstallationUtils.isAppInstalled(context, Globals.MANAGER_PACKAGE)) {
                    // If the app is still installed, poll again after 2 seconds
                    handler.postDelayed(this, 2000);
                } else {
                    // If the app is uninstalled, send the broadcast
                    Intent broadcastIntent = new Intent(Globals.ACTION_INSTALL_MANAGER);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                }
            }
        }, 2000);
    }

    private void createNotificationChannel() {
        // Low importance, in line with the notification's PRIORITY_LOW. The channel id must equal
        // the one used by the builder in onStartCommand.
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID, "Installer Module Service Channel", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }
}
