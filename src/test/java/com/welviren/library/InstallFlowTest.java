/*
 * Follows installs of the manager and player apps from launch through DownloadManager completion,
 * the PackageInstaller session result and, without device ownership, the user's prompt and the
 * package-added broadcasts. As device owner, the app installs silently through sessions: the
 * manager first, then the player once the manager's session reports success. Without ownership, it
 * opens an ACTION_VIEW prompt on a content URI. The other tests check that a failed session, a
 * failed download or an unknown download id leads to no further download or session.
 */
package com.welviren.library;

import static com.welviren.library.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Install the apps, download complete, install completed, package added. */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    /**
     * The newest session is taken to be the last in this list, and finishLastSession relies on
     * that.
     */
    private static List<PackageInstaller.SessionInfo> sessions() {
        return app().getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** The installer answers the last committed session with its status, as Android does. */
    private static void finishLastSession(int status) throws Exception {
        List<PackageInstaller.SessionInfo> sessions = sessions();
        PendingIntent.getBroadcast(app(), sessions.get(sessions.size() - 1).getSessionId(), new Intent(app(), InstallCompletedReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        Device.idle();
    }

    @Test
    public void deviceOwnerInstallsManagerThenPlayerSilently() throws Exception {
        Device.setDeviceOwner();
        MainActivity activity = Device.launch();

        // Launching as device owner starts the default vendor's manager 1.0.0 download right away
        // and shows the installing_manager view.
        assertEquals("https://downloads.example/manager/default/1.0.0.apk", Device.lastDownloadUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installing_manager).getVisibility());

        // A successful manager download opens exactly one install session.
        Device.finishDownload(Globals.managerDownloadId, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, sessions().size());

        // Session success shows the manager's check mark and only then requests the player
        // download.
        finishLastSession(PackageInstaller.STATUS_SUCCESS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manager_is_installed).getVisibility());
        assertEquals("https://downloads.example/player/1.0.0.apk", Device.lastDownloadUrl());

        Device.finishDownload(Globals.playerDownloadId, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(2, sessions().size());
        // The request count is taken before the player's session succeeds. An unchanged count
        // afterwards shows that nothing more is downloaded once both apps are in.
        long downloads = Device.downloads().getRequestCount();

        finishLastSession(PackageInstaller.STATUS_SUCCESS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_is_installed).getVisibility());
        assertEquals(downloads, Device.downloads().getRequestCount());
    }

    @Test
    public void failedSilentInstallShowsNoCheckMarkAndInstallsNoPlayer() throws Exception {
        Device.setDeviceOwner();
        MainActivity activity = Device.launch();
        Device.finishDownload(Globals.managerDownloadId, DownloadManager.STATUS_SUCCESSFUL);
        long downloads = Device.downloads().getRequestCount();

        // A failed session leaves the check mark GONE, and the unchanged request count shows that
        // no player download followed.
        finishLastSession(PackageInstaller.STATUS_FAILURE);
        assertEquals(View.GONE, activity.findViewById(R.id.manager_is_installed).getVisibility());
        assertEquals(downloads, Device.downloads().getRequestCount());
    }

    @Test
    public void withoutDeviceOwnerPromptsThenPlayerFollowsManagerAndAppReturns() throws Exception {
        // The manager APK is put in the Download folder and install permission is granted before
        // launch, so the skip button goes straight to the install prompt.
        Device.apkInDownloads(Globals.MANAGER_FILE_NAME);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = Device.launch();

        activity.findViewById(R.id.skip_button).performClick();
        Device.idle();

        // The prompt is an ACTION_VIEW on a content URI from the app's file provider, naming
        // manager.apk.
        Intent prompt = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, prompt.getAction());
        assertTrue(prompt.getDataString().startsWith("content://com.welviren.androidupdater.provider/"));
        assertTrue(prompt.getDataString().endsWith("/manager.apk"));

        // The user's install is acted out by adding the package and sending PACKAGE_ADDED, which
        // leads to the player download.
        Device.install(Device.MANAGER, "1.0.0", null);
        Device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Device.MANAGER)));
        assertEquals("https://downloads.example/player/1.0.0.apk", Device.lastDownloadUrl());

        Device.install(Device.PLAYER, "1.0.0", null);
        Device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Device.PLAYER)));
        // Once the player is added, MainActivity is started again within a second.
        Device.waitFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedOrUnknownDownloadInstallsNothing() throws Exception {
        Device.setDeviceOwner();
        Device.launch();
        // This download is enqueued by the test, not by the app, so its id is unknown to the app's
        // Globals.
        long other = app().getSystemService(DownloadManager.class)
                .enqueue(new DownloadManager.Request(Uri.parse("https://downloads.example/other.apk")).setTitle("other.apk"));

        Device.finishDownload(Globals.managerDownloadId, DownloadManager.STATUS_FAILED);
        Device.finishDownload(other, DownloadManager.STATUS_SUCCESSFUL);

        // Neither the failed manager download nor the unknown id opens a session. lastDownloadId
        // still equals other, so the app requested no retry download.
        assertTrue(sessions().isEmpty());
        assertEquals(other, Device.lastDownloadId());
    }
}
