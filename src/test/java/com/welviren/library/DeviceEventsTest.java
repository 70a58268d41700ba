/*
 * Drives the app's broadcast receivers on a reset Robolectric device and checks what each event
 * leaves behind: credentials in config.txt, a download, uninstall and install session for a new
 * vendor's manager, and MainActivity started after a package replace, a boot or a device admin
 * enable. Events go through Device.broadcast, which also runs the main looper. Reactions that come
 * later are reached by moving the device clock on with Device.waitFor. Every test starts from
 * Device.reset, so Globals and WorkManager state from an earlier test can't leak in.
 */
package com.welviren.library;

import static com.welviren.library.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;

/** Credentials, vendor change, self-update relaunch, boot, device admin enabled. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    /**
     * Takes the next recorded activity start off the shadow application's queue, so each call
     * consumes one start. Returns null when none is pending, which the asserts use to show that
     * nothing was started yet.
     */
    private static String nextStartedActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static Properties config() throws Exception {
        Properties config = new Properties();
        // Throws FileNotFoundException when no receiver has written config.txt into the app's
        // files dir yet.
        try (FileInputStream in = new FileInputStream(new File(app().getFilesDir(), "config.txt"))) {
            config.load(in);
        }
        return config;
    }

    @Test
    public void credentialsAreSavedToConfigBesideTheVendor() throws Exception {
        Device.launch();
        // The vendor is saved before the credentials arrive, so the asserts below show that
        // writing credentials keeps the existing vendor entry.
        InstallationUtils.saveVendor(app(), "acme");

        Device.broadcast(new Intent("com.welviren.RETRIEVE_CREDENTIALS")
                .putExtra("rpi_serial", "serial-1").putExtra("uuid", "uuid-1").putExtra("auth_hash", "hash-1"));

        Properties config = config();
        assertEquals("serial-1", config.getProperty("rpi_serial"));
        assertEquals("uuid-1", config.getProperty("uuid"));
        assertEquals("hash-1", config.getProperty("auth_hash"));
        assertEquals("acme", config.getProperty("vendor"));

        // Rewriting the vendor afterwards must keep the credentials too: rpi_serial is still
        // serial-1 after this save.
        InstallationUtils.saveVendor(app(), "other");
        assertEquals("serial-1", config().getProperty("rpi_serial"));
    }

    @Test
    public void vendorChangeReplacesTheManagerOnceTheOldOneIsGone() throws Exception {
        Device.setDeviceOwner();
        Device.install(Device.MANAGER, "1.0.0", null);
        Device.install(Device.PLAYER, "1.0.0", null);
        Device.launch();
        PackageInstaller packageInstaller = app().getPackageManager().getPackageInstaller();

        Device.broadcast(new Intent("com.welviren.VENDOR_CHANGE").putExtra("vendor", "acme").putExtra("version", "2.0.0"));
        // The URL is built from the broadcast's vendor and version: manager/acme/2.0.0.apk.
        assertEquals("https://downloads.example/manager/acme/2.0.0.apk", Device.lastDownloadUrl());

        Device.finishDownload(Device.lastDownloadId(), DownloadManager.STATUS_SUCCESSFUL);
        // A finished download first starts an uninstall of the installed manager, not an install.
        assertNotNull(shadowOf(packageInstaller).getLastUninstalledStatusReceiver(Device.MANAGER));
        // The session count is taken here. While the old manager is still installed, four seconds
        // pass with no new session, so the install waits for the uninstall.
        int sessions = packageInstaller.getAllSessions().size();
        Device.waitFor(Duration.ofSeconds(4));
        assertEquals(sessions, packageInstaller.getAllSessions().size());

        // Once the manager package is gone, one install session appears within two more seconds.
        shadowOf(app().getPackageManager()).deletePackage(Device.MANAGER);
        Device.waitFor(Duration.ofSeconds(2));
        assertEquals(sessions + 1, packageInstaller.getAllSessions().size());
    }

    @Test
    public void packageReplacedStartsTheAppAgain() {
        // The app was never launched in this test, yet the package-replaced broadcast alone starts
        // MainActivity.
        Device.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void bootOpensMainActivityOnceDeviceOwner() {
        // Without device ownership, nothing is started even after three seconds.
        Device.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.waitFor(Duration.ofSeconds(3));
        assertNull(nextStartedActivity());

        // Ownership granted later still leads to MainActivity within a second, so the boot
        // reaction waits for ownership instead of giving up after the first check.
        Device.setDeviceOwner();
        Device.waitFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void deviceAdminEnabledOpensMainActivityWhenDeviceOwner() {
        Device.setDeviceOwner();

        // The explicit component makes the broadcast reach MyDeviceAdminReceiver.
        Device.broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(app(), MyDeviceAdminReceiver.class)));
        // The start is delayed: nothing right after the broadcast, then MainActivity once a second
        // has passed, with Globals.isDeviceOwner set.
        assertNull(nextStartedActivity());
        Device.waitFor(Duration.ofSeconds(1));

        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertTrue(Globals.isDeviceOwner);
    }
}
