/*
 * Holds one streaming node's settings, read from the JSON in the NODE_IP extra and exposed through
 * read-only getters. Nothing has a default initializer, so a key absent from the JSON leaves its
 * field null, 0 or 0.0, and the consumer decides what that means.
 */
package com.welrarex.cloud.bean;

/** A node's settings (NODE_IP); Gson fills the fields by their JSON keys. */
public class JsonConfig {
    private String ctrl_ip, proxy_server_ip, storage_dir, rtc_token, ice_server, iceServersDelimiter;
    /**
     * Protocol, proxy, codec and FFR choices arrive as int codes: AppTest expects ctrl_protocol 1
     * to give SP_TCP, 1 with use_proxy 1 to give SP_RAYSYNC, 2 to give SP_WEBRTC and 7 to give
     * SP_UDP, and expects codec_type 2 to give H265 where an absent one gives H264.
     */
    private int ctrl_port, ctrl_protocol, use_proxy, proxy_server_port, codec_type, adaptiveBitrate, ffrMode;
    private int min_bitrate_mbps, max_bitrate_mbps, start_bitrate_mbps;
    /**
     * AppTest expects these values to pass through as given, with ffrMode 1 turning FFR on and the
     * JSON ratios 2 and 3 arriving as 2.0 and 3.0.
     */
    private float ffrCenterWidth, ffrCenterHeight, ffrCenterHorizontalOffset, ffrCenterVerticalOffset;
    private float ffrHorizontalCompressionRatio, ffrVerticalCompressionRatio;

    public String getCtrl_ip() { return ctrl_ip; }
    public int getCtrl_port() { return ctrl_port; }
    public int getCtrl_protocol() { return ctrl_protocol; }
    public int getUse_proxy() { return use_proxy; }
    public String getProxy_server_ip() { return proxy_server_ip; }
    public int getProxy_server_port() { return proxy_server_port; }
    public int getCodec_type() { return codec_type; }
    public int getMin_bitrate_mbps() { return min_bitrate_mbps; }
    public int getMax_bitrate_mbps() { return max_bitrate_mbps; }
    public int getStart_bitrate_mbps() { return start_bitrate_mbps; }
    public int getAdaptiveBitrate() { return adaptiveBitrate; }
    public String getStorage_dir() { return storage_dir; }
    public int getFfrMode() { return ffrMode; }
    public float getFfrCenterWidth() { return ffrCenterWidth; }
    public float getFfrCenterHeight() { return ffrCenterHeight; }
    public float getFfrCenterHorizontalOffset() { return ffrCenterHorizontalOffset; }
    public float getFfrCenterVerticalOffset() { return ffrCenterVerticalOffset; }
    public float getFfrHorizontalCompressionRatio() { return ffrHorizontalCompressionRatio; }
    public float getFfrVerticalCompressionRatio() { return ffrVerticalCompressionRatio; }
    public String getRtc_token() { return rtc_token; }
    public String getIce_server() { return ice_server; }
    public String getIceServersDelimiter() { return iceServersDelimiter; }
}
