/*
 * Runs a streaming session. onCreate reads the node string and running id from the intent, starts
 * a DeviceManagerClient with this activity as its callback, records the screen size and spawns a
 * worker thread for startClient. That thread initializes the native client with per-eye sizes and
 * waits until the client is ready. It then parses the node string into a streaming config and
 * starts the native client. notifyConnectInfo forwards native statistics and finishes on
 * disconnect, notifyChangeApp finishes, and onDestroy tears the native client down on a background
 * thread and ends the process.
 */
package com.welrarex.cloudxr.ovr;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;
import com.welrarex.cloud.bean.JsonConfig;
import com.welrarex.cloud.callback.ConnectMessageCallback;
import com.welrarex.cloud.server.DeviceManagerClient;
import com.welrarex.cloudxr.CloudXRHelper;

public class MainActivity extends Activity implements ConnectMessageCallback {
    public static final String TAG = "CloudXR";
    private String mStrClientConfig = null;

    private DeviceManagerClient deviceManagerClient;
    private int width;
    private int height;
    private CloudXRHelper.XrStatistics stat;
    /**
     * getLong yields 0 when the extras hold no RUNNING_ID; the value is handed to
     * DeviceManagerClient.startClient.
     */
    private long runningID;
    /**
     * Holds JSON text from the launching intent, which startClient parses into a JsonConfig.
     */
    private String nodeIP;

    static {
        // Both libraries are loaded when the class is first loaded, before any native method
        // declared below can be called.
        System.loadLibrary("openxr_loader");
        System.loadLibrary("native-lib");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the streaming window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Any failure while reading extras is only printed, leaving nodeIP null and runningID 0.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                nodeIP = bundle.getString("NODE_IP");
                runningID = bundle.getLong("RUNNING_ID");
            } else if (getIntent().getStringExtra("NODE_IP") != null) {
                nodeIP = getIntent().getStringExtra("NODE_IP");
                runningID = getIntent().getLongExtra("RUNNING_ID", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deviceManagerClient = new DeviceManagerClient();
        // This activity is registered as the callback target before the scheduled data task and
        // the client are started with the running id.
        deviceManagerClient.onCreate(MainActivity.this, this);
        deviceManagerClient.startDataScheduledFuture();
        deviceManagerClient.startClient(runningID);


        //获取手机分辨率等信息
        DisplayMetrics metric = this.getResources().getDisplayMetrics();
        width = metric.widthPixels;     // 屏幕宽度（像素）
        height = metric.heightPixels;  // 屏幕高度（像素）
        Logger.d("width=" + width);
        Logger.d("height=" + height);

        // startClient blocks in a polling loop and then does the parsing, so it runs off the UI
        // thread.
        new Thread(this::startClient).start();

    }


    protected void startClient() {
        //配置
        CloudXRHelper.RayCloudXrStartupParams params = new CloudXRHelper.RayCloudXrStartupParams();
        params.context = this;
        // Each eye gets half the screen width and the full height; for example, a 3664x1920
        // display gives 1832x1920 per eye.
        params.eyeWidth = width / 2;
        params.eyeHeight = height;
        nativeInitRayCloudXRClient(params);
        // The raw native state is compared with the enum ordinal, so the order of XrClientState
        // must match the native state values; the thread sleeps one second between checks.
        while (nativeGetRayCloudXRClientState() != CloudXRHelper.XrClientState.STATE_READY.ordinal()) {
            try {
                Log.e(TAG, "the name =" + System.currentTimeMillis());
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

        }

        //开始
        Logger.d("开始串流且地址为：.............." + nodeIP);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Every field of the streaming config below is copied from this parsed bean.
        JsonConfig bean = gson.fromJson(nodeIP, JsonConfig.class);
        CloudXRHelper.RayCloudXrStreamingConfig cfg = new CloudXRHelper.RayCloudXrStreamingConfig();
        // WSS is inferred from the control address containing "wss", and the flag is read only by
        // the WebRTC branch.
        boolean isWSS = bean.getCtrl_ip() != null && bean.getCtrl_ip().contains("wss");
        // A use_proxy value of 1 overrides the control protocol and selects RaySync; otherwise 1
        // picks TCP, 2 picks WebRTC, and 0 or any other value falls back to UDP.
        if (bean.getUse_proxy() == 1) {
            cfg.type = CloudXRHelper.StreamingProtocol.SP_RAYSYNC;
        } else {
            switch (bean.getCtrl_protocol()) {
                case 1:
                    cfg.type = CloudXRHelper.StreamingProtocol.SP_TCP;
                    break;
                case 2:
                    cfg.type = CloudXRHelper.StreamingProtocol.SP_WEBRTC;
                    break;
                case 0:
                default:
                    cfg.type = CloudXRHelper.StreamingProtocol.SP_UDP;
                    break;
            }
        }
        // Only 0 selects H264; every other value, including unexpected ones, selects H265.
        if (bean.getCodec_type() == 0) {
            cfg.codec = CloudXRHelper.XRCodecTypoe.CODEC_TYPE_H264;
        } else {
            cfg.codec = CloudXRHelper.XRCodecTypoe.CODEC_TYPE_H265;
        }
        //最小／最大／初始码率 in Mbps
        cfg.minBitrateMbps = bean.getMin_bitrate_mbps();
        cfg.maxBitrateMbps = bean.getMax_bitrate_mbps();
        cfg.startBitrateMbps = bean.getStart_bitrate_mbps();
        // Integer flags from the config become true only when they equal exactly 1.
        cfg.enableAdaptiveBitrate = bean.getAdaptiveBitrate() == 1;    //自适应码率
        cfg.enableAlpha = false;
        cfg.strWritableDirectoryPath = bean.getStorage_dir(); //可读写路径
        // The FFR center and compression values are copied even when FFR is off.
        cfg.enableFFR = bean.getFfrMode() == 1;
        cfg.centerWidth = bean.getFfrCenterWidth();
        cfg.centerHeight = bean.getFfrCenterHeight();
        cfg.centerHorizontalOffset = bean.getFfrCenterHorizontalOffset();
        cfg.centerVerticalOffset = bean.getFfrCenterVerticalOffset();
        cfg.horizontalCompressionRatio = bean.getFfrHorizontalCompressionRatio();
        cfg.verticalCompressionRatio = bean.getFfrVerticalCompressionRatio();
        // Each protocol gets its own server object. RaySync pairs the proxy address with the
        // control address as the remote target, while UDP and TCP share a plain socket server
        // built from the control address.
        switch (cfg.type) {
            case SP_RAYSYNC:
                CloudXRHelper.RayCloudXrRaySyncServer raySyncServer = new CloudXRHelper.RayCloudXrRaySyncServer();
                raySyncServer.strRaysyncServerIp = bean.getProxy_server_ip();
                raySyncServer.nRaysyncServerPort = bean.getProxy_server_port();
                raySyncServer.strRemotedIp = bean.getCtrl_ip();
                raySyncServer.nRemotedPort = bean.getCtrl_port();
                cfg.server = raySyncServer;
                Log.e(TAG, " strRaysyncServerIp=" + raySyncServer.strRaysyncServerIp + "nRaysyncServerPort" + raySyncServer.nRaysyncServerPort + "strRemotedIp=" + raySyncServer.strRemotedIp + "nRemotedPort=" + raySyncServer.nRemotedPort);
                break;
            case SP_UDP:
            case SP_TCP:
                CloudXRHelper.RayCloudXrSocketServer server = new CloudXRHelper.RayCloudXrSocketServer();
                server.strServerIp = bean.getCtrl_ip();
                server.nServerPort = bean.getCtrl_port();
                cfg.server = server;
                break;
            case SP_WEBRTC:
                CloudXRHelper.RayCloudXrWebRTCServer serverOfWebRTC = new CloudXRHelper.RayCloudXrWebRTCServer();
                serverOfWebRTC.strSignalingServerIp = bean.getCtrl_ip();
                serverOfWebRTC.nSignalingServerPort = bean.getCtrl_port();
                serverOfWebRTC.strRtcToken = bean.getRtc_token();//RTCToken
                serverOfWebRTC.strIceServers = bean.getIce_server();//ICE 服务器
                serverOfWebRTC.bEnableWss = isWSS;
                // Both branches separate ICE servers with '|' and users with '@'; a non-empty
                // delimiter setting only changes the password separator from ':' to ','.
                if (!TextUtils.isEmpty(bean.getIceServersDelimiter())) {
                    serverOfWebRTC.chIceServerDelimiter = '|';
                    serverOfWebRTC.chIceServerUserDelimiter = '@';
                    serverOfWebRTC.chIceServerPasswordDelimiter = ',';
                } else {
                    serverOfWebRTC.chIceServerDelimiter = '|';
                    serverOfWebRTC.chIceServerUserDelimiter = '@';
                    serverOfWebRTC.chIceServerPasswordDelimiter = ':';
                }
                cfg.server = serverOfWebRTC;
                break;
            default:
                finish();
                break;
        }
        nativeStartRayCloudXRClient(cfg);
    }


    public String GetClientConfig() {
        return mStrClientConfig;
    }


    /**
     * Maps numeric states to log lines. State 2 (connect failed) and state 4 (disconnected) finish
     * the activity, and every other value only logs.
     */
    public void onMessage(int type, String info) {
        switch (type) {
            case 0: {
                Log.e(TAG, "[Msg] eXrState_ReadyToConnect");
                break;
            }
            case 1: {
                Log.e(TAG, "[Msg] eXrState_Connecting");
                break;
            }
            case 3: {
                Log.e(TAG, "[Msg] eXrState_Streaming");
                break;
            }
            case 4: {
                Log.e(TAG, "[Msg] eXrState_Disconnected");
                finish();
                break;
            }
            case 5: {
                Log.e(TAG, "[Msg] eXrState_Exiting");
                break;
            }
            case 2: {
                Log.e(TAG, "[Msg] eXrState_ConnectFailed");
                Log.e(TAG, "[Msg] eXrState_Disconnected");
                finish();
                break;
            }
            default: {
                Log.e(TAG, "[Msg] Unknown");
                break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        Log.e(TAG, "on Destory" + System.currentTimeMillis());
        // Stop runs before destroy, in that order, on a separate thread so the native teardown
        // does not run on the UI thread.
        new Thread(() -> {
            nativeStopRayCloudXRClient();
            nativeDestroyRayCloudXRClient();
        }).start();

        deviceManagerClient.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        super.onDestroy();
    }

    @Override
    public void notifyChangeApp() {
        // A change-app notice just finishes the activity, which leads to onDestroy and the process
        // exit there.
        finish();
    }

    @Override
    public void notifyConnectInfo() {
        // The statistics object is created on the first report and refilled by getStatistics on
        // each later one.
        if (stat == null) {
            stat = new CloudXRHelper.XrStatistics();
        }
        CloudXRHelper.getStatistics(stat);
        if (deviceManagerClient != null) {
            // Reports fps, packet loss, round-trip time, screen height and width, and server and
            // client render latency; the zero arguments fill the slots this class has no values
            // for.
            deviceManagerClient.sendData(stat.clientFps, 0, stat.packetLostRate, stat.roundTripTime, 0, height, width, 0, stat.serverRenderLatency, stat.clientRenderLatency);
        }
        // finish is posted through runOnUiThread, so it runs on the UI thread whichever thread
        // delivers this callback.
        if (nativeGetRayCloudXRClientState() == CloudXRHelper.XrClientState.STATE_DISCONNECTED.ordinal()) {
            runOnUiThread(this::finish);
        }

    }


    /**
     * These native methods bind to the libraries loaded in the static block;
     * nativeGetRayCloudXRClientState returns values that are compared with XrClientState ordinals.
     */
    native int nativeInitRayCloudXRClient(CloudXRHelper.RayCloudXrStartupParams params);

    native int nativeDestroyRayCloudXRClient();

    static native int nativeStartRayCloudXRClient(CloudXRHelper.RayCloudXrStreamingConfig cfg);

    static native int nativeStopRayCloudXRClient();

    static native int nativePauseRayCloudXRClient();

    static native int nativeResumeRayCloudXRClient();

    static native int nativeGetRayCloudXRClientState();
}
