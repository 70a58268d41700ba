/*
 * Launcher screen that starts the installer service, schedules a background polling job, and then
 * either hands off to the player app or shows installation progress. onCreate initialises Globals
 * and the device-owner flag before calling startUpdater and handleOnCreate, then enqueues a unique
 * periodic work request. When the player and the manager are both installed, the player is
 * launched and this activity finishes. Otherwise an installation screen appears and
 * ACTION_INSTALL_APPS is broadcast: at once for device owners, or for other users after they tap
 * skip while install permission is granted. The progress bars and tick images are kept in static
 * fields so that receivers can toggle them.
 */
package com.welviren.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    // Progress bars and image views
    static ProgressBar playerProgressBar;
    static ProgressBar managerProgressBar;
    static ImageView playerImageView;
    static ImageView managerImageView;
    /**
     * Set by onCreate so that the onResume which follows at once does not run handleOnCreate a
     * second time.
     */
    private boolean calledAfterOnCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any other use of Globals below, so the values it sets are already in place.
        Globals.initGlobalValues(this);
        // Cached in Globals because the receivers read isDeviceOwner to gate the update actions
        // and the manager-to-player install chain.
        Globals.isDeviceOwner = InstallationUtils.isDeviceOwner(MainActivity.this);
        calledAfterOnCreate = true;

        startUpdater();
        handleOnCreate();

        // Create a periodic work request
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(TwinPollingWorker.class, 5, TimeUnit.HOURS).build();
        // KEEP leaves an already scheduled TwinPollingTask in place, so relaunching the activity
        // does not restart its five-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("TwinPollingTask", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag skips only the onResume that directly follows onCreate. Later resumes, such as
        // returning from the unknown-sources settings, re-evaluate which screen to show.
        if (!calledAfterOnCreate) {
           handleOnCreate();
        } else {
            // Reset for future onResume calls
            calledAfterOnCreate = false;
        }
    }

    protected void startUpdater() {
        // Start the InstallerService as a foreground service if it's not already running
        Intent intent = new Intent(MainActivity.this, InstallerService.class);
        // The service's static isRunning flag picks a foreground start for a fresh service, or a
        // plain start that only delivers the intent to the running one.
        if (!InstallerService.isRunning) {
            ContextCompat.startForegroundService(MainActivity.this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Does nothing when the package has no launch intent, for example when it is not installed.
     */
    public static void launchApp(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    private void handleOnCreate() {
        boolean isPlayerInstalled = InstallationUtils.isAppInstalled(MainActivity.this, Globals.PLAYER_PACKAGE);
        boolean isManagerInstalled = InstallationUtils.isAppInstalled(MainActivity.this, Globals.MANAGER_PACKAGE);

        // Launch player if both apps are installed
        if (isPlayerInstalled && isManagerInstalled) {
            // With both apps present, this activity only acts as a trampoline: it launches the
            // player and closes itself.
            launchApp(MainActivity.this, Globals.PLAYER_PACKAGE);
            finish();
        } else if (InstallationUtils.isDeviceOwner(MainActivity.this)) {
            setContentView(R.layout.installation_screen);

            // Trigger app installation check now
            Intent installAppsIntent = new Intent(Globals.ACTION_INSTALL_APPS);
            // LocalBroadcastReceiver handles this action by calling the service's
            // checkForAppInstallation.
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(installAppsIntent);

            handleInstallationView();
        } else {
            // Other users first see a screen whose skip button starts installation, once the app
            // is allowed to install packages.
            setContentView(R.layout.main_screen);

            Button skipButton = findViewById(R.id.skip_button);

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if app can install packages
                    if (canInstallThirdPartyApps()) {
                        // Views are bound by handleInstallationView before the broadcast, so
                        // receivers that react to it already find the spinners and ticks.
                        setContentView(R.layout.installation_screen);
                        handleInstallationView();

                        // Trigger app installation check now
                        Intent installAppsIntent = new Intent(Globals.ACTION_INSTALL_APPS);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(installAppsIntent);
                    } else {
                        // App can't install packages, open unknown source settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The package: URI opens the unknown-sources toggle for this app alone.
                        // After the user returns, onResume runs handleOnCreate again.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public boolean canInstallThirdPartyApps() {
        // Reports whether the user has allowed this app to request package installs.
        return getPackageManager().canRequestPackageInstalls();
    }

    public void handleInstallationView() {
        boolean isPlayerInstalled = InstallationUtils.isAppInstalled(MainActivity.this, Globals.PLAYER_PACKAGE);
        boolean isManagerInstalled = InstallationUtils.isAppInstalled(MainActivity.this, Globals.MANAGER_PACKAGE);

        // The static views are re-bound each time the installation layout is inflated, so they
        // always point at the current screen.
        playerProgressBar = findViewById(R.id.installing_player);
        playerImageView = findViewById(R.id.player_is_installed);
        managerProgressBar = findViewById(R.id.installing_manager);
        managerImageView = findViewById(R.id.manager_is_installed);

        // Check if apps are installed
        if (isPlayerInstalled) {
            // The branches are exclusive: when the player is installed, only its tick is shown
            // here, whatever the manager's state.
            showAppIsInstalled(Globals.PLAYER_PACKAGE);
        } else if (isManagerInstalled) {
            showAppIsInstalled(Globals.MANAGER_PACKAGE);
        }
    }

    public static void showAppIsInstalled(String packageName) {
        // Exceptions are swallowed, such as those from a static view that is still null because no
        // installation screen was bound. Receivers can therefore call this at any time, and an
        // unknown package name changes nothing.
        try {
            if (Objects.equals(packageName, Globals.PLAYER_PACKAGE)) {
                playerProgressBar.setVisibility(ProgressBar.GONE);
                playerImageView.setVisibility(ImageView.VISIBLE);
            } else if (Objects.equals(packageName, Globals.MANAGER_PACKAGE)) {
                managerProgressBar.setVisibility(ProgressBar.GONE);
                managerImageView.setVisibility(ImageView.VISIBLE);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    public static void showAppInstalling(String packageName) {
        // Works like showAppIsInstalled but in reverse, hiding the tick and showing the spinner.
        try {
            if (Objects.equals(packageName, Globals.PLAYER_PACKAGE)) {
                playerImageView.setVisibility(ImageView.GONE);
                playerProgressBar.setVisibility(ProgressBar.VISIBLE);
            } else if (Objects.equals(packageName, Globals.MANAGER_PACKAGE)) {
                managerImageView.setVisibility(ImageView.GONE);
                managerProgressBar.setVisibility(ProgressBar.VISIBLE);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
