package com.welrarex.cloud.callback;

/** What the router reports to the app, on the main thread. */
public interface RouterCallBack {
    void runningXR(String ip, Long time);

    void directXR(String host, String ip);

    void webChangeXR();
}
