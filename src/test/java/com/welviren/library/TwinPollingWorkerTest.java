/*
 * Runs the scheduled TwinPollingTask against a local TwinServer that holds one twin for
 * serial-1/uuid-1 under auth hash hash-1, and checks what the work asks for. Setup points
 * Globals.TWIN_POLLING_URL at the server, installs manager and player at 1.0.0 as device owner,
 * and launches, which schedules the work. Each test then saves credentials by broadcast and runs
 * the queued work with Device.runWork.
 */
package com.welviren.library;

import static com.welviren.library.Device.app;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welviren.stubs.TwinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scheduled TwinPollingTask polls the twin server and asks for the updates it names. */
@RunWith(RobolectricTestRunner.class)
public class TwinPollingWorkerTest {
    private TwinServer server;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        server = new TwinServer();
        // The URL must be set before launch schedules the work that reads it.
        Globals.TWIN_POLLING_URL = server.url();
        server.register("serial-1", "uuid-1", "hash-1",
                "{\"player_version\":\"2.0.0\",\"manager_version\":\"1.2.0\",\"vendor\":\"acme\",\"updater_version\":\"1.0.1\"}");
        Device.setDeviceOwner();
        Device.install(Device.MANAGER, "1.0.0", null);
        Device.install(Device.PLAYER, "1.0.0", null);
        Device.launch();
    }

    @After
    public void tearDown() {
        // Stops the HttpServer, so each test's server and port are released.
        server.close();
    }

    private static void saveCredentials(String authHash) {
        Device.broadcast(new Intent("com.welviren.RETRIEVE_CREDENTIALS")
                .putExtra("rpi_serial", "serial-1").putExtra("uuid", "uuid-1").putExtra("auth_hash", authHash));
    }

    @Test
    public void desiredVersionsOfTheTwinAreDownloaded() throws Exception {
        saveCredentials("hash-1");

        Device.runWork();

        long last = Device.lastDownloadId();
        // Three downloads are requested in order player, manager, updater, so they sit at last-2,
        // last-1 and last. Each twin version is newer than the installed 1.0.0, and the manager
        // URL takes the twin's vendor.
        assertEquals("https://downloads.example/player/2.0.0.apk", Device.downloadUrl(last - 2));
        assertEquals("https://downloads.example/manager/acme/1.2.0.apk", Device.downloadUrl(last - 1));
        assertEquals("https://downloads.example/updater/1.0.1.apk", Device.downloadUrl(last));
    }

    @Test
    public void refusedCredentialsAskForRetryAndRequestNothing() throws Exception {
        saveCredentials("wrong-hash");

        Device.runWork();

        WorkInfo work = null;
        // The attempt count can be updated after runWork returns, so it is polled every 10 ms for
        // up to 500 rounds, about five seconds.
        for (int i = 0; i < 500 && (work == null || work.getRunAttemptCount() == 0); i++) {
            Thread.sleep(10);
            work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("TwinPollingTask").get().get(0);
        }
        // One poll, one attempt, and the work is ENQUEUED again for a retry. lastDownloadId 0
        // means only the request made by Device.reset exists.
        assertEquals(1, server.requests());
        assertEquals(1, work.getRunAttemptCount());
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(0, Device.lastDownloadId());
    }

    @Test
    public void withoutCredentialsNothingIsPolled() throws Exception {
        // With no saved credentials, the work ends without reaching the server or requesting a
        // download.
        Device.runWork();

        assertEquals(0, server.requests());
        assertEquals(0, Device.lastDownloadId());
    }
}
