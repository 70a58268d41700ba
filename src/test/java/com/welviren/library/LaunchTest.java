/*
 * Checks what a launch from the launcher does on a reset device, depending on device ownership,
 * install permission and which apps are installed. It looks at the views shown, the running
 * InstallerService with its notification channel, the single TwinPollingTask and the activity or
 * settings page started next.
 */
package com.welviren.library;

import static com.welviren.library.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void freshDeviceShowsMainScreenStartsServiceAndSchedulesPolling() throws Exception {
        // Launching twice still leaves one work info under TwinPollingTask, so a second launch
        // adds no duplicate work.
        MainActivity activity = Device.launch();
        Device.launch();

        assertNotNull(activity.findViewById(R.id.skip_button));
        assertTrue(InstallerService.isRunning);
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("InstallerModuleChannel"));
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosForUniqueWork("TwinPollingTask").get().size());
    }

    @Test
    public void skipButtonWithoutInstallPermissionOpensUnknownSourcesSettings() {
        MainActivity activity = Device.launch();
        // The permission is changed after launch and still decides the click, so it is checked
        // when the button is pressed.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);

        activity.findViewById(R.id.skip_button).performClick();

        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.welviren.androidupdater", settings.getDataString());
    }

    @Test
    public void skipButtonWithInstallPermissionShowsInstallationScreenAndInstalls() {
        MainActivity activity = Device.launch();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);

        activity.findViewById(R.id.skip_button).performClick();
        // The download is requested from tasks queued on the main looper, so those are run before
        // the asserts.
        Device.idle();

        assertNotNull(activity.findViewById(R.id.installing_manager));
        assertEquals("https://downloads.example/manager/default/1.0.0.apk", Device.lastDownloadUrl());
    }

    @Test
    public void deviceOwnerShowsInstallationScreen() {
        Device.setDeviceOwner();

        MainActivity activity = Device.launch();

        // As device owner, the app skips the screen with skip_button and shows the installation
        // screen at once.
        assertNull(activity.findViewById(R.id.skip_button));
        assertNotNull(activity.findViewById(R.id.installing_player));
    }

    @Test
    public void bothAppsInstalledLaunchesPlayerAndFinishes() {
        Device.install(Device.MANAGER, "1.0.0", null);
        Device.install(Device.PLAYER, "1.0.0", null);

        MainActivity activity = Device.launch();

        // With both apps present, the player is launched and MainActivity finishes.
        assertEquals(Device.PLAYER, shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
