/*
 * Stand-in for libniconico, the SDK's own native library (NativeUtil.load loads it). Only the
 * natives that in-build Java classes call are here, each doing the plain work its caller expects:
 * - NativeUtil: load confirmation and sleep.
 * - NativeBuffer: frees the memory that this library allocated for it.
 * - RtmpPublisher: a session over TCP to the URL's host and port (1935 when none) that sends
 *   "connect <url>" and "publish <path> <token>" lines and then the frames as FLV tags (no RTMP
 *   handshake or chunking). An empty token is an invalid ticket, a refused connection is a
 *   rejection, any other failure is unknown; more bytes within one second than the rate is busy,
 *   a failed send asks for a retry.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static int loaded;
static jclass buffer_class;
static jmethodID buffer_init, buffer_release;
static jfieldID buffer_id;

/* ---- NativeUtil ---- */

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_NativeUtil_native_1initializeNative(
        JNIEnv *env, jclass cls, jint sdk_version) {
    jclass c = (*env)->FindClass(env, "jp/solveren/android/sdk/infrastructure/memory/NativeBuffer");
    if (c == NULL) {
        return;
    }
    buffer_class = (*env)->NewGlobalRef(env, c);
    buffer_init = (*env)->GetMethodID(env, c, "<init>", "(JLjava/nio/ByteBuffer;)V");
    buffer_release = (*env)->GetMethodID(env, c, "release", "()V");
    buffer_id = (*env)->GetFieldID(env, c, "bufferId", "J");
    loaded = 1;
}

JNIEXPORT jboolean JNICALL Java_jp_solveren_android_sdk_infrastructure_NativeUtil_native_1isLoaded(
        JNIEnv *env, jclass cls) {
    return loaded ? JNI_TRUE : JNI_FALSE;
}

static void sleep_millis(long millis) {
    struct timespec t = { millis / 1000, (millis % 1000) * 1000000L };
    while (nanosleep(&t, &t) != 0 && errno == EINTR) {
    }
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_NativeUtil_native_1nativeSleepMillis(
        JNIEnv *env, jclass cls, jlong millis) {
    if (millis > 0) {
        sleep_millis((long) millis);
    }
}

/* ---- NativeBuffer ---- */

/* A NativeBuffer over size zeroed bytes, which *data points to; the Java object frees them. */
jobject niconico_new_buffer(JNIEnv *env, jint size, void **data) {
    void *memory = calloc(1, size > 0 ? (size_t) size : 1);
    jobject direct = (*env)->NewDirectByteBuffer(env, memory, size);
    jobject buffer = (*env)->NewObject(env, buffer_class, buffer_init, (jlong) (intptr_t) memory, direct);
    (*env)->DeleteLocalRef(env, direct);
    *data = memory;
    return buffer;
}

/* Drops the reference that niconico_new_buffer gave its caller. */
void niconico_release_buffer(JNIEnv *env, jobject buffer) {
    (*env)->CallVoidMethod(env, buffer, buffer_release);
    (*env)->DeleteLocalRef(env, buffer);
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_memory_NativeBuffer_native_1release(
        JNIEnv *env, jobject thiz) {
    free((void *) (intptr_t) (*env)->GetLongField(env, thiz, buffer_id));
}

/* ---- RtmpPublisher ---- */

static struct {
    pthread_mutex_t lock;
    pthread_cond_t closed_cond;
    char host[256], url[1024], path[1024], token[512];
    int port, rate, sock, closed, busy, failed;
    long window_bytes;
    struct timespec window_start;
} rtmp = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

static void call_back(JNIEnv *env, jobject thiz, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, "()V"));
    (*env)->DeleteLocalRef(env, cls);
}

static void copy_string(JNIEnv *env, jstring s, char *dest, size_t size) {
    dest[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(dest, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static int send_all(int sock, const void *data, size_t size) {
    const char *p = data;
    while (size > 0) {
        ssize_t n = send(sock, p, size, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        p += n;
        size -= (size_t) n;
    }
    return 0;
}

/* Arguments, as RtmpPublisher passes them: host, port, URL, path, token and bytes per second. */
JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1rtmppublisher(
        JNIEnv *env, jobject thiz, jstring host, jint port, jstring url, jstring path, jstring token, jint rate) {
    pthread_mutex_lock(&rtmp.lock);
    copy_string(env, host, rtmp.host, sizeof rtmp.host);
    copy_string(env, url, rtmp.url, sizeof rtmp.url);
    copy_string(env, path, rtmp.path, sizeof rtmp.path);
    copy_string(env, token, rtmp.token, sizeof rtmp.token);
    rtmp.port = port > 0 ? port : 1935;
    rtmp.rate = rate;
    rtmp.sock = -1;
    rtmp.closed = rtmp.busy = rtmp.failed = 0;
    pthread_mutex_unlock(&rtmp.lock);
}

static int connect_to(const char *host, int port) {
    char service[16];
    struct addrinfo hints = { 0 }, *found;
    int sock = -1, refused = 0;
    snprintf(service, sizeof service, "%d", port);
    hints.ai_socktype = SOCK_STREAM;
    if (host[0] == 0 || getaddrinfo(host, service, &hints, &found) != 0) {
        return -1;
    }
    for (struct addrinfo *a = found; a != NULL && sock < 0; a = a->ai_next) {
        sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen) != 0) {
            refused |= errno == ECONNREFUSED;
            close(sock);
            sock = -1;
        }
    }
    freeaddrinfo(found);
    return sock >= 0 ? sock : refused ? -2 : -1;
}

/* Runs the session on RtmpWatcher's thread and returns once it has stopped or failed. */
JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1start(
        JNIEnv *env, jobject thiz) {
    static const char flv_header[13] = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };
    char hello[2600], host[256];
    int sock, port, closed, has_token;

    pthread_mutex_lock(&rtmp.lock);
    closed = rtmp.closed;
    has_token = rtmp.token[0] != 0;
    port = rtmp.port;
    memcpy(host, rtmp.host, sizeof host);
    snprintf(hello, sizeof hello, "connect %s\npublish %s %s\n", rtmp.url, rtmp.path, rtmp.token);
    pthread_mutex_unlock(&rtmp.lock);
    if (closed) {
        call_back(env, thiz, "onNativeStopped");
        return;
    }
    if (!has_token) {
        call_back(env, thiz, "onNativeErrorInvalidTicket");
        return;
    }
    sock = connect_to(host, port);
    if (sock == -2) {
        call_back(env, thiz, "onNativeErrorRejected");
        return;
    }
    if (sock < 0 || send_all(sock, hello, strlen(hello)) != 0
            || send_all(sock, flv_header, sizeof flv_header) != 0) {
        if (sock >= 0) {
            close(sock);
        }
        call_back(env, thiz, "onNativeErrorUnknown");
        return;
    }

    pthread_mutex_lock(&rtmp.lock);
    if (!rtmp.closed) {
        rtmp.sock = sock;
        rtmp.window_bytes = 0;
        clock_gettime(CLOCK_MONOTONIC, &rtmp.window_start);
        pthread_mutex_unlock(&rtmp.lock);
        call_back(env, thiz, "onNativeConnect");
        call_back(env, thiz, "onNativeStatusChangedOk");
        pthread_mutex_lock(&rtmp.lock);
        while (!rtmp.closed) {
            pthread_cond_wait(&rtmp.closed_cond, &rtmp.lock);
        }
        rtmp.sock = -1;
    }
    pthread_mutex_unlock(&rtmp.lock);
    close(sock);
    call_back(env, thiz, "onNativeStopped");
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1close(
        JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&rtmp.lock);
    rtmp.closed = 1;
    if (rtmp.sock >= 0) {
        shutdown(rtmp.sock, SHUT_RDWR);
    }
    pthread_cond_broadcast(&rtmp.closed_cond);
    pthread_mutex_unlock(&rtmp.lock);
}

/* Sends one FLV tag (type, header bytes of the codec, then the frame) with its time in seconds. */
static void send_tag(JNIEnv *env, jobject thiz, int type, const unsigned char *head, int head_size,
                     jbyteArray frame, jdouble seconds) {
    jsize frame_size = (*env)->GetArrayLength(env, frame);
    uint32_t size = (uint32_t) (head_size + frame_size), millis = (uint32_t) (seconds * 1000 + 0.5);
    size_t total = 11 + size + 4;
    unsigned char *tag = malloc(total);
    const char *event = NULL;
    struct timespec now;

    tag[0] = (unsigned char) type;
    tag[1] = size >> 16; tag[2] = size >> 8; tag[3] = size;
    tag[4] = millis >> 16; tag[5] = millis >> 8; tag[6] = millis; tag[7] = millis >> 24;
    tag[8] = tag[9] = tag[10] = 0;
    memcpy(tag + 11, head, head_size);
    (*env)->GetByteArrayRegion(env, frame, 0, frame_size, (jbyte *) tag + 11 + head_size);
    tag[total - 4] = (11 + size) >> 24; tag[total - 3] = (11 + size) >> 16;
    tag[total - 2] = (11 + size) >> 8; tag[total - 1] = 11 + size;

    pthread_mutex_lock(&rtmp.lock);
    if (rtmp.sock >= 0 && !rtmp.failed) {
        if (send_all(rtmp.sock, tag, total) != 0) {
            rtmp.failed = 1;
            event = "onNativeStatusChangedNeedRetry";
        } else {
            clock_gettime(CLOCK_MONOTONIC, &now);
            if (now.tv_sec - rtmp.window_start.tv_sec > 1 || (now.tv_sec - rtmp.window_start.tv_sec == 1
                    && now.tv_nsec >= rtmp.window_start.tv_nsec)) {
                rtmp.window_start = now;
                rtmp.window_bytes = 0;
            }
            rtmp.window_bytes += (long) total;
            if (!rtmp.busy && rtmp.window_bytes > rtmp.rate) {
                rtmp.busy = 1;
                event = "onNativeStatusChangedBusy";
            } else if (rtmp.busy && rtmp.window_bytes <= rtmp.rate) {
                rtmp.busy = 0;
                event = "onNativeStatusChangedOk";
            }
        }
    }
    pthread_mutex_unlock(&rtmp.lock);
    free(tag);
    if (event != NULL) {
        call_back(env, thiz, event);
    }
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1sendAvcDecoderConfig(
        JNIEnv *env, jobject thiz, jbyteArray config, jdouble seconds) {
    static const unsigned char head[] = { 0x17, 0, 0, 0, 0 };
    send_tag(env, thiz, 9, head, sizeof head, config, seconds);
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1sendAacSpecificConfig(
        JNIEnv *env, jobject thiz, jbyteArray config, jdouble seconds) {
    static const unsigned char head[] = { 0xAF, 0 };
    send_tag(env, thiz, 8, head, sizeof head, config, seconds);
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1sendAvcFrame(
        JNIEnv *env, jobject thiz, jbyteArray frame, jboolean key_frame, jdouble seconds) {
    unsigned char head[] = { key_frame ? 0x17 : 0x27, 1, 0, 0, 0 };
    send_tag(env, thiz, 9, head, sizeof head, frame, seconds);
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_domain_publisher_RtmpPublisher_native_1sendAacFrame(
        JNIEnv *env, jobject thiz, jbyteArray frame, jdouble seconds) {
    static const unsigned char head[] = { 0xAF, 1 };
    send_tag(env, thiz, 8, head, sizeof head, frame, seconds);
}
