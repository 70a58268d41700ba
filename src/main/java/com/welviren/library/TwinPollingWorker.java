/*
 * Reads device credentials from a properties file in the app's files directory, polls the twin
 * endpoint over HTTP with them, and turns each desired version in the JSON reply into an
 * in-process broadcast. doWork runs as a WorkManager job. It returns success when the credentials
 * are incomplete or the poll is handled, and retry on a non-200 reply or any exception.
 * sendUpdateRequest is the only route by which versions leave the worker.
 */
package com.welviren.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Polls the device twin with the credentials in config.txt and turns its desired versions into update requests
 */
public class TwinPollingWorker extends Worker {

    public TwinPollingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        File file = new File(context.getFilesDir(), Globals.CONFIG_FILE_NAME);
        Properties props = new Properties();

        try {
            // A missing file leaves props empty, so the null check below ends the run.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            String serial = props.getProperty("rpi_serial");
            String uuid = props.getProperty("uuid");
            String authHash = props.getProperty("auth_hash");

            // Nothing to poll until the Manager has handed over the credentials
            if (serial == null || uuid == null || authHash == null) {
                // Success rather than retry, so a device without credentials is not retried with
                // backoff.
                return Result.success();
            }

            // Values are URL-encoded, so a serial containing a space is sent as "+".
            URL url = new URL(Globals.TWIN_POLLING_URL + "?rpi_serial=" + URLEncoder.encode(serial, "UTF-8")
                    + "&uuid=" + URLEncoder.encode(uuid, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The stored hash is sent as the raw header value, with no scheme prefix.
            connection.setRequestProperty("Authorization", authHash);

            try {
                int responseCode = connection.getResponseCode();
                // Any code other than 200, including redirects and 204, leads to a retry.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.i("InstallerTag", "TWIN POLLING FAILED " + responseCode);
                    return Result.retry();
                }

                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks and lines are joined without separators,
                        // which leaves valid JSON intact.
                        body.append(line);
                    }
                }
                // Malformed JSON throws here and is turned into a retry by the outer catch.
                JSONObject twin = new JSONObject(body.toString());

                // Each desired version goes the way of the Manager's update requests
                if (twin.has("player_version")) {
                    sendUpdateRequest(Globals.ACTION_UPDATE_PLAYER, twin.getString("player_version"), null);
                }
                if (twin.has("manager_version")) {
                    // Vendor defaults to an empty string, so manager requests always carry the
                    // extra and the other two never do.
                    sendUpdateRequest(Globals.ACTION_UPDATE_MANAGER, twin.getString("manager_version"), twin.optString("vendor", ""));
                }
                if (twin.has("updater_version")) {
                    sendUpdateRequest(Globals.ACTION_UPDATE_UPDATER, twin.getString("updater_version"), null);
                }
            } finally {
                // Runs on every exit from the inner try, including the early retry return.
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.retry();
        }

        return Result.success();
    }

    /**
     * Receivers get the version under the "version" extra; the "vendor" extra is added only when
     * vendor is non-null.
     */
    private void sendUpdateRequest(String action, String version, String vendor) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra("version", version);
        if (vendor != null) {
            broadcastIntent.putExtra("vendor", vendor);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }
}
