/*
 * Builds a poller through chained setters, which must all be called before start(), since the
 * background thread reads those fields. start() saves the report URL to shared preferences, then
 * queries the platform's node endpoint every two seconds. The first successful response's body and
 * running id go to the callback on the activity's UI thread. A later, different running id
 * triggers webChangeXR once and ends polling.
 */
package com.welrarex.cloud.router;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.welrarex.cloud.callback.RouterCallBack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Asks the platform for this device's node and hands it to the app; see start(). */
public class Router {
    /** Carry the report URL to DeviceManagerClient in the ":vr" process. */
    public static final String PREFS = "cloud_router";
    public static final String KEY_REPORT_URL = "reportUrl";
    /**
     * The constructor is private, so Companion.from is the only way to create a Router.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Router from(Context context) { return new Router(context); }
    }

    private final Context context;
    private Activity activity;
    /**
     * Unset ints stay 0 and unset strings stay null; string concatenation puts a null into the
     * query as the text "null", as in processName=null.
     */
    private int productType, customType;
    private String processName, baseUrl, reportUrl;
    private RouterCallBack callBack;

    private Router(Context context) { this.context = context; }

    public Router setOculusBuilder(Activity activity) { this.activity = activity; return this; }

    public Router withProductType(int productType) { this.productType = productType; return this; }

    public Router withProcessName(String processName) { this.processName = processName; return this; }

    public Router withCustomTypes(int customType) { this.customType = customType; return this; }

    public Router withBaseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }

    public Router withReportUrl(String reportUrl) { this.reportUrl = reportUrl; return this; }

    public Router withOculusCallBack(RouterCallBack callBack) { this.callBack = callBack; return this; }

    /** Asks every 2 s off the UI thread: the first node goes to runningXR, a new running id to webChangeXR. */
    public void start() {
        // apply() commits asynchronously, and it runs before the thread starts.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REPORT_URL, reportUrl).apply();
        new Thread(() -> {
            // Null means no node has been received yet.
            Long runningId = null;
            while (true) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/node?productType=" + productType
                            + "&customType=" + customType + "&processName=" + processName).openConnection();
                    // Non-200 responses are skipped without a callback, and the loop retries after
                    // the sleep.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Long id = Long.valueOf(conn.getHeaderField("Running-Id"));
                        String body = new String(conn.getInputStream().readAllBytes(), "UTF-8");
                        if (runningId == null) {
                            runningId = id;
                            // The lambda captures id rather than runningId, because runningId is
                            // reassigned and so is not effectively final.
                            activity.runOnUiThread(() -> callBack.runningXR(body, id));
                        } else if (!runningId.equals(id)) {
                            activity.runOnUiThread(callBack::webChangeXR);
                            // Returning ends the thread, so no further requests follow the change.
                            return;
                        }
                    }
                } catch (IOException e) {
                    // I/O failures are only logged, and the next attempt follows after the sleep.
                    Log.e("Router", "platform: " + e);
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Interrupting the thread during the sleep stops polling.
                    return;
                }
            }
        }).start();
    }
}
