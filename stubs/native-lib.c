/*
 * Stand-in for the native XR client (libnative-lib.so): start connects over TCP to the server that
 * the config names and sends the config's and server's fields as one line of name=value pairs.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define J (*e)->
#define H "Lcom/welrarex/cloudxr/CloudXRHelper$"
#define STR "Ljava/lang/String;"
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_welrarex_cloudxr_ovr_MainActivity_##name

static jobject ctx;
static int state = -1, fd = -1, eyeWidth, eyeHeight;
static float roundTripMs;

static void message(JNIEnv *e, int type) {
    state = type;
    J CallVoidMethod(e, ctx, J GetMethodID(e, J GetObjectClass(e, ctx), "onMessage", "(I" STR ")V"), type, NULL);
}

static jfieldID fid(JNIEnv *e, jobject o, const char *n, const char *sig) {
    return J GetFieldID(e, J GetObjectClass(e, o), n, sig);
}

static jobject field(JNIEnv *e, jobject o, const char *n, const char *sig) { return J GetObjectField(e, o, fid(e, o, n, sig)); }
static int geti(JNIEnv *e, jobject o, const char *n) { return J GetIntField(e, o, fid(e, o, n, "I")); }

/* v.toString(), "" for null. */
static const char *str(JNIEnv *e, jobject v, char *buf) {
    jstring s = v ? J CallObjectMethod(e, v, J GetMethodID(e, J GetObjectClass(e, v), "toString", "()" STR)) : NULL;
    const char *c = s ? J GetStringUTFChars(e, s, NULL) : "";
    snprintf(buf, 512, "%s", c);
    if (s) J ReleaseStringUTFChars(e, s, c);
    return buf;
}

/* Sends name=value for each public field of o but server. */
static void sendFields(JNIEnv *e, jobject o) {
    jclass fc = J FindClass(e, "java/lang/reflect/Field");
    jmethodID name = J GetMethodID(e, fc, "getName", "()" STR), get = J GetMethodID(e, fc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jobject cls = J GetObjectClass(e, o);
    jobjectArray fs = J CallObjectMethod(e, cls, J GetMethodID(e, J GetObjectClass(e, cls), "getFields", "()[Ljava/lang/reflect/Field;"));
    for (int i = 0; i < J GetArrayLength(e, fs); i++) {
        jobject f = J GetObjectArrayElement(e, fs, i);
        char n[512], v[512];
        if (strcmp(str(e, J CallObjectMethod(e, f, name), n), "server")) dprintf(fd, "%s=%s ", n, str(e, J CallObjectMethod(e, f, get, o), v));
    }
}

static int dial(const char *ip, int port) {
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons(port)};
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (inet_pton(AF_INET, ip, &a.sin_addr) != 1 || connect(s, (struct sockaddr *) &a, sizeof a)) close(s), s = -1;
    return s;
}

NATIVE(jint, nativeInitRayCloudXRClient)(JNIEnv *e, jobject self, jobject p) {
    if (ctx) J DeleteGlobalRef(e, ctx);
    ctx = J NewGlobalRef(e, field(e, p, "context", "Landroid/content/Context;"));
    eyeWidth = geti(e, p, "eyeWidth");
    eyeHeight = geti(e, p, "eyeHeight");
    return state = 0;
}

/* A peer that closed the connection: state 4. */
NATIVE(jint, nativeGetRayCloudXRClientState)(JNIEnv *e, jclass c) {
    char b;
    if (state == 3 && fd >= 0 && recv(fd, &b, 1, MSG_PEEK | MSG_DONTWAIT) == 0) message(e, 4);
    return state;
}

NATIVE(jint, nativeStartRayCloudXRClient)(JNIEnv *e, jclass c, jobject cfg) {
    char proto[512], host[512];
    struct timespec t0, t1;
    jobject srv = field(e, cfg, "server", H "RayCloudXrServer;");
    int raysync = !strcmp(str(e, field(e, cfg, "type", H "StreamingProtocol;"), proto), "SP_RAYSYNC");
    int webrtc = !strcmp(proto, "SP_WEBRTC");
    message(e, 1);
    clock_gettime(CLOCK_MONOTONIC, &t0);
    fd = dial(str(e, field(e, srv, raysync ? "strRaysyncServerIp" : webrtc ? "strSignalingServerIp" : "strServerIp", STR), host),
              geti(e, srv, raysync ? "nRaysyncServerPort" : webrtc ? "nSignalingServerPort" : "nServerPort"));
    clock_gettime(CLOCK_MONOTONIC, &t1);
    if (fd < 0) {
        message(e, 2);
        return -1;
    }
    roundTripMs = (t1.tv_sec - t0.tv_sec) * 1e3f + (t1.tv_nsec - t0.tv_nsec) / 1e6f;
    sendFields(e, cfg);
    sendFields(e, srv);
    dprintf(fd, "eye=%dx%d\n", eyeWidth, eyeHeight);
    message(e, 3);
    return 0;
}

NATIVE(jint, nativeStopRayCloudXRClient)(JNIEnv *e, jclass c) {
    if (fd >= 0) close(fd);
    fd = -1;
    return 0;
}

NATIVE(jint, nativeDestroyRayCloudXRClient)(JNIEnv *e, jobject self) {
    if (ctx) J DeleteGlobalRef(e, ctx);
    ctx = NULL;
    state = -1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_welrarex_cloudxr_CloudXRHelper_getStatistics(JNIEnv *e, jclass c, jobject stat) {
    J SetFloatField(e, stat, fid(e, stat, "roundTripTime", "F"), roundTripMs);
}
