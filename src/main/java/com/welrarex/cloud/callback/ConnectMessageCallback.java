package com.welrarex.cloud.callback;

/** What DeviceManagerClient asks of the streaming activity. */
public interface ConnectMessageCallback {
    void notifyChangeApp();

    void notifyConnectInfo();
}
