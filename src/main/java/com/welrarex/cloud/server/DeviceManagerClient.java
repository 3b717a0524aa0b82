/*
 * Sends one device's streaming figures to the platform's /report endpoint. onCreate takes the
 * callback and the report URL that Router.start saved in shared preferences, so that save must
 * come first. startClient fixes the running id that each report carries. The once-a-second ticks
 * run on a single background thread, and a 410 Gone reply to a report is passed on as
 * notifyChangeApp.
 */
package com.welrarex.cloud.server;

import android.content.Context;
import android.util.Log;

import com.welrarex.cloud.callback.ConnectMessageCallback;
import com.welrarex.cloud.router.Router;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Asks the callback for figures every second; sendData reports them with the running id. */
public class DeviceManagerClient {
    private ConnectMessageCallback callback;
    private String reportUrl;
    private long runningId;
    private ScheduledExecutorService scheduler;

    public void onCreate(Context context, ConnectMessageCallback callback) {
        this.callback = callback;
        // If Router.start has not saved a URL yet, this is null, every report URL is malformed,
        // and sendData only logs the failure.
        reportUrl = context.getSharedPreferences(Router.PREFS, Context.MODE_PRIVATE).getString(Router.KEY_REPORT_URL, null);
    }

    public void startDataScheduledFuture() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes after 1 s, and runs never overlap on the single thread, so a slow
        // sendData delays later ticks. An exception escaping notifyConnectInfo cancels all later
        // runs.
        scheduler.scheduleAtFixedRate(() -> callback.notifyConnectInfo(), 1, 1, TimeUnit.SECONDS);
    }

    public void startClient(long runningId) {
        // Until this is called runningId is 0, so earlier reports name id 0.
        this.runningId = runningId;
    }

    public void sendData(float fps, float bitrate, float packetLossRate, float roundTripTime, float jitter,
                         int height, int width, float frameLossRate, float serverLatency, float clientLatency) {
        // Locale.ROOT keeps '.' as the decimal mark in every locale, and %s prints a float such as
        // 60 as 60.0, so the JSON stays parseable.
        String data = String.format(Locale.ROOT, "{\"fps\":%s,\"bitrate\":%s,\"packetLossRate\":%s,\"roundTripTime\":%s,"
                        + "\"jitter\":%s,\"height\":%d,\"width\":%d,\"frameLossRate\":%s,\"serverLatency\":%s,\"clientLatency\":%s}",
                fps, bitrate, packetLossRate, roundTripTime, jitter, height, width, frameLossRate, serverLatency, clientLatency);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl + "/report?runningId=" + runningId).openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(data.getBytes("UTF-8"));
            // Only 410 is acted on; other status codes pass silently.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_GONE) {
                callback.notifyChangeApp();
            }
        } catch (IOException e) {
            Log.e("DeviceManagerClient", "report: " + e);
        }
    }

    public void onDestroy() {
        // Interrupts a tick in progress; calling this before startDataScheduledFuture throws
        // NullPointerException because scheduler is still null.
        scheduler.shutdownNow();
    }
}
