/*
 * Sends UPDATE_PLAYER, UPDATE_MANAGER and UPDATE_UPDATER broadcasts with manager and player
 * installed at 1.2.0, and checks which ones start a download. It also tests
 * InstallationUtils.isNewVersion directly. Downloads happen only as device owner and only for a
 * strictly newer version, and a player download that finishes opens an install session.
 */
package com.welviren.library;

import static com.welviren.library.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Manager's update requests, and the version rule that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequestsTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
        Bundle managerMetaData = new Bundle();
        // The manager's metadata names vendor acme, which its download URL uses when a request
        // carries an empty vendor.
        managerMetaData.putString("__vendor__", "acme");
        Device.install(Device.MANAGER, "1.2.0", managerMetaData);
        Device.install(Device.PLAYER, "1.2.0", null);
    }

    private static void request(String action, String version) {
        // The empty vendor extra makes the app fall back to the installed manager's vendor.
        Device.broadcast(new Intent(action).putExtra("version", version).putExtra("vendor", ""));
    }

    @Test
    public void newerVersionsAreDownloadedAndInstalledAsUpdates() throws Exception {
        Device.setDeviceOwner();
        Device.launch();

        request("com.welviren.UPDATE_PLAYER", "1.10.0");
        // 1.10.0 counts as newer than 1.2.0 because the parts are compared as numbers: 10 > 2,
        // where a string comparison would rank 1.10 lower.
        assertEquals("https://downloads.example/player/1.10.0.apk", Device.lastDownloadUrl());
        Device.finishDownload(Device.lastDownloadId(), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());

        request("com.welviren.UPDATE_MANAGER", "2.0.0");
        assertEquals("https://downloads.example/manager/acme/2.0.0.apk", Device.lastDownloadUrl());
        // A request with no vendor extra at all still resolves to acme, and it gets its own
        // download next to the 2.0.0 one.
        Device.broadcast(new Intent("com.welviren.UPDATE_MANAGER").putExtra("version", "2.1.0"));
        assertEquals("https://downloads.example/manager/acme/2.1.0.apk", Device.lastDownloadUrl());

        request("com.welviren.UPDATE_UPDATER", "1.0.1");
        assertEquals("https://downloads.example/updater/1.0.1.apk", Device.lastDownloadUrl());
    }

    @Test
    public void olderEqualOrEmptyVersionsAreNotDownloaded() {
        Device.setDeviceOwner();
        Device.launch();

        // The first version is older (1.1.9 < 1.2.0), the second is equal and the third is empty.
        // lastDownloadId 0 means only the request made by Device.reset exists.
        request("com.welviren.UPDATE_PLAYER", "1.1.9");
        request("com.welviren.UPDATE_MANAGER", "1.2.0");
        request("com.welviren.UPDATE_UPDATER", "");

        assertEquals(0, Device.lastDownloadId());
    }

    @Test
    public void withoutDeviceOwnerNothingIsDownloaded() {
        // Newer versions are refused without device ownership.
        Device.launch();

        request("com.welviren.UPDATE_PLAYER", "2.0.0");
        request("com.welviren.UPDATE_MANAGER", "2.0.0");
        request("com.welviren.UPDATE_UPDATER", "2.0.0");

        assertEquals(0, Device.lastDownloadId());
    }

    @Test
    public void isNewVersionComparesPartByPart() {
        // The first array is the installed version and the second the offered one. The first part
        // that differs decides: 1.2.3 against 0.9.9 is false because 0 < 1, even though the later
        // parts are larger.
        assertTrue(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"2", "0", "0"}));
        assertTrue(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"1", "10", "0"}));
        assertTrue(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"1", "2", "4"}));
        assertFalse(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"1", "2", "3"}));
        assertFalse(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"0", "9", "9"}));
        assertFalse(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"1", "1", "9"}));
        assertFalse(InstallationUtils.isNewVersion(new String[] {"1", "2", "3"}, new String[] {"1", "2", "2"}));
    }
}
