/*
 * Plain data types that describe a streaming session for the native client: startup sizes, one
 * server subclass per protocol, a streaming config that holds the chosen server, and a statistics
 * holder. Every field is public and unchecked, so whoever fills them decides the values. The
 * native getStatistics writes into a caller-supplied object.
 */
package com.welrarex.cloudxr;

import android.content.Context;

/** What MainActivity hands to the native XR client (libnative-lib), and its statistics. */
public class CloudXRHelper {

    /** In the order of the native state codes 0..5. */
    public enum XrClientState {
        /**
         * Ordinal i stands for native code i, so inserting or reordering constants changes which
         * state a code maps to.
         */
        STATE_READY, STATE_CONNECTING, STATE_CONNECT_FAILED, STATE_STREAMING, STATE_DISCONNECTED, STATE_EXITING
    }

    /**
     * AppTest expects these constant names in the settings line the node receives, so renaming one
     * changes that line.
     */
    public enum StreamingProtocol { SP_UDP, SP_TCP, SP_RAYSYNC, SP_WEBRTC }

    public enum XRCodecTypoe { CODEC_TYPE_H264, CODEC_TYPE_H265 }

    public static class RayCloudXrStartupParams {
        public Context context;
        public int eyeWidth, eyeHeight;
    }

    /**
     * An empty base, so RayCloudXrStreamingConfig.server can hold any of the three protocol
     * subclasses.
     */
    public static class RayCloudXrServer { }

    public static class RayCloudXrSocketServer extends RayCloudXrServer {
        public String strServerIp;
        public int nServerPort;
    }

    public static class RayCloudXrRaySyncServer extends RayCloudXrServer {
        public String strRaysyncServerIp, strRemotedIp;
        public int nRaysyncServerPort, nRemotedPort;
    }

    public static class RayCloudXrWebRTCServer extends RayCloudXrServer {
        public String strSignalingServerIp, strRtcToken, strIceServers;
        public int nSignalingServerPort;
        public boolean bEnableWss;
        /**
         * Each delimiter is a single char. AppTest expects a password delimiter of ',' when
         * iceServersDelimiter is ';' and ':' when it is absent.
         */
        public char chIceServerDelimiter, chIceServerUserDelimiter, chIceServerPasswordDelimiter;
    }

    public static class RayCloudXrStreamingConfig {
        public StreamingProtocol type;
        public XRCodecTypoe codec;
        public int minBitrateMbps, maxBitrateMbps, startBitrateMbps;
        public boolean enableAdaptiveBitrate, enableAlpha, enableFFR;
        public String strWritableDirectoryPath;
        public float centerWidth, centerHeight, centerHorizontalOffset, centerVerticalOffset;
        public float horizontalCompressionRatio, verticalCompressionRatio;
        public RayCloudXrServer server;
    }

    public static class XrStatistics {
        public float clientFps, packetLostRate, roundTripTime, serverRenderLatency, clientRenderLatency;
    }

    /**
     * Writes into the fields of stat instead of returning a new object. The native library must be
     * loaded first, or the call throws UnsatisfiedLinkError.
     */
    public static native void getStatistics(XrStatistics stat);
}
