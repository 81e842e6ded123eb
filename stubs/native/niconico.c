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
 * - NativeAudioMixer: sums the PCM of each track with its volumes and the application volume,
 *   and calls onNativeMixed back with a NativeBuffer and the mask of the tracks that ended.
 * - AudioListenerClient: converts the engine's float samples to 16-bit PCM.
 * - FMODAudioClient: the other engine's DSP callback (see below).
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
jobject new_native_buffer(JNIEnv *env, jint size, void **data) {
    void *memory = calloc(1, size > 0 ? (size_t) size : 1);
    jobject direct = (*env)->NewDirectByteBuffer(env, memory, size);
    jobject buffer = (*env)->NewObject(env, buffer_class, buffer_init, (jlong) (intptr_t) memory, direct);
    (*env)->DeleteLocalRef(env, direct);
    *data = memory;
    return buffer;
}

/* Drops the reference that new_native_buffer gave its caller, keeping a pending exception. */
void release_native_buffer(JNIEnv *env, jobject buffer) {
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending != NULL) {
        (*env)->ExceptionClear(env);
    }
    (*env)->CallVoidMethod(env, buffer, buffer_release);
    (*env)->DeleteLocalRef(env, buffer);
    if (pending != NULL) {
        (*env)->Throw(env, pending);
        (*env)->DeleteLocalRef(env, pending);
    }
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

/* ---- NativeAudioMixer: 16-bit stereo out at 44100 Hz (MixerController.SAMPLE_RATE) ---- */

#define MIX_RATE 44100
#define MIX_TRACKS 32

static struct {
    int used, channels, frames, rate, last;
    const int16_t *pcm;
    float left, right;
} mix_tracks[MIX_TRACKS];
static int mix_frames;
static float mix_volume = 1, *mix_sum;
static jlong mix_released;

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1setup(
        JNIEnv *env, jobject thiz, jint max_samples) {
    mix_frames = max_samples;
    mix_sum = realloc(mix_sum, sizeof(float) * 2 * (size_t) max_samples);
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1initTrack(
        JNIEnv *env, jobject thiz, jint no, jint channels, jint rate) {
    if (no >= 0 && no < MIX_TRACKS) {
        memset(&mix_tracks[no], 0, sizeof mix_tracks[no]);
        mix_tracks[no].used = 1;
        mix_tracks[no].channels = channels;
        mix_tracks[no].rate = rate;
        mix_released &= ~((jlong) 1 << no);
    }
}

/* A track that Java lets go is not reported back in the released mask. */
JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1releaseTrack(
        JNIEnv *env, jobject thiz, jint no) {
    if (no >= 0 && no < MIX_TRACKS) {
        mix_tracks[no].used = 0;
        mix_tracks[no].pcm = NULL;
    }
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1setApplicationVolume(
        JNIEnv *env, jobject thiz, jfloat volume) {
    mix_volume = volume;
}

/* The track's PCM for the next block; consumed marks its last, after which the track is released. */
JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1setParameter(
        JNIEnv *env, jobject thiz, jint no, jobject raw, jint count, jint rate, jboolean consumed,
        jfloat left, jfloat right) {
    if (no < 0 || no >= MIX_TRACKS || !mix_tracks[no].used) {
        return;
    }
    mix_tracks[no].pcm = raw != NULL ? (*env)->GetDirectBufferAddress(env, raw) : NULL;
    mix_tracks[no].frames = mix_tracks[no].pcm != NULL ? count : 0;
    mix_tracks[no].rate = rate;
    mix_tracks[no].last = consumed;
    mix_tracks[no].left = left;
    mix_tracks[no].right = right;
}

/* Sums the tracks' blocks, resampled to the output rate, and hands the result to onNativeMixed. */
JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_infrastructure_audio_mixer_NativeAudioMixer_native_1process(
        JNIEnv *env, jobject thiz) {
    int16_t *out;
    jobject buffer;
    jlong released;
    jclass cls;

    memset(mix_sum, 0, sizeof(float) * 2 * (size_t) mix_frames);
    for (int no = 0; no < MIX_TRACKS; no++) {
        if (!mix_tracks[no].used) {
            continue;
        }
        for (int i = 0; i < mix_frames && mix_tracks[no].pcm != NULL; i++) {
            long long from = (long long) i * mix_tracks[no].rate / MIX_RATE;
            const int16_t *frame = mix_tracks[no].pcm + from * mix_tracks[no].channels;
            if (from >= mix_tracks[no].frames) {
                break;
            }
            mix_sum[2 * i] += frame[0] * mix_tracks[no].left;
            mix_sum[2 * i + 1] += frame[mix_tracks[no].channels > 1 ? 1 : 0] * mix_tracks[no].right;
        }
        mix_tracks[no].pcm = NULL;
        mix_tracks[no].frames = 0;
        if (mix_tracks[no].last) {
            mix_tracks[no].used = 0;
            mix_released |= (jlong) 1 << no;
        }
    }
    buffer = new_native_buffer(env, mix_frames * 4, (void **) &out);
    for (int i = 0; i < 2 * mix_frames; i++) {
        float v = mix_sum[i] * mix_volume;
        out[i] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    released = mix_released;
    mix_released = 0;
    cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onNativeMixed",
            "(Ljp/solveren/android/sdk/infrastructure/memory/NativeBuffer;J)V"), buffer, released);
    (*env)->DeleteLocalRef(env, cls);
    release_native_buffer(env, buffer);
}

/* ---- AudioListenerClient: the engine's float samples to 16-bit PCM ---- */

static int listener_rate, listener_channels;

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_bindings_unity_AudioListenerClient_native_1setup(
        JNIEnv *env, jobject thiz, jint rate, jint channels) {
    listener_rate = rate;
    listener_channels = channels;
}

JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_bindings_unity_AudioListenerClient_native_1terminate(
        JNIEnv *env, jobject thiz) {
    listener_rate = listener_channels = 0;
}

/* Interleaves left (and right, for a second channel) as 16-bit PCM; null before setup. */
JNIEXPORT jbyteArray JNICALL Java_jp_solveren_android_sdk_bindings_unity_AudioListenerClient_native_1addAudioData(
        JNIEnv *env, jobject thiz, jfloatArray left, jfloatArray right) {
    jsize n = (*env)->GetArrayLength(env, left);
    jbyteArray result;
    jfloat *l, *r = NULL;
    int16_t *pcm;

    if (listener_channels == 0) {
        return NULL;
    }
    pcm = malloc(sizeof(int16_t) * (size_t) n * listener_channels);
    l = (*env)->GetFloatArrayElements(env, left, NULL);
    if (listener_channels > 1 && right != NULL) {
        r = (*env)->GetFloatArrayElements(env, right, NULL);
    }
    for (jsize i = 0; i < n; i++) {
        for (int c = 0; c < listener_channels; c++) {
            float v = (c == 1 && r != NULL ? r[i] : l[i]) * 32767;
            pcm[i * listener_channels + c] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
        }
    }
    (*env)->ReleaseFloatArrayElements(env, left, l, JNI_ABORT);
    if (r != NULL) {
        (*env)->ReleaseFloatArrayElements(env, right, r, JNI_ABORT);
    }
    result = (*env)->NewByteArray(env, (jsize) (sizeof(int16_t) * n * listener_channels));
    (*env)->SetByteArrayRegion(env, result, 0, (*env)->GetArrayLength(env, result), (jbyte *) pcm);
    free(pcm);
    return result;
}

JNIEXPORT jint JNICALL Java_jp_solveren_android_sdk_bindings_unity_AudioListenerClient_native_1getNumberOfRequiredAudioSamples(
        JNIEnv *env, jobject thiz, jfloat dt) {
    return (jint) (dt * listener_rate + 0.5f);
}

/* ---- FMODAudioClient: the other engine is a host that is not part of this project. Its DSP read
 * callback is stood in for by a thread that hands over, every 1024 frames of 48 kHz stereo, the
 * block it read: silence, as that engine plays nothing here. ---- */

#define FMOD_RATE 48000
#define FMOD_FRAMES 1024

static JavaVM *fmod_vm;
static jobject fmod_client;
static pthread_t fmod_thread;
static volatile int fmod_running;

static void *fmod_dsp(void *unused) {
    JNIEnv *env;
    void *data;
    (*fmod_vm)->AttachCurrentThreadAsDaemon(fmod_vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, fmod_client);
    jmethodID read = (*env)->GetMethodID(env, cls, "onNativeDSPRead",
            "(Ljp/solveren/android/sdk/infrastructure/memory/NativeBuffer;)V");
    while (fmod_running) {
        jobject buffer = new_native_buffer(env, FMOD_FRAMES * 2 * 2, &data);
        (*env)->CallVoidMethod(env, fmod_client, read, buffer);
        release_native_buffer(env, buffer);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        sleep_millis(FMOD_FRAMES * 1000L / FMOD_RATE);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*fmod_vm)->DetachCurrentThread(fmod_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_jp_solveren_android_sdk_bindings_unity_FMODAudioClient_native_1setup(
        JNIEnv *env, jobject thiz) {
    if (fmod_running) {
        return JNI_FALSE;
    }
    (*env)->GetJavaVM(env, &fmod_vm);
    fmod_client = (*env)->NewGlobalRef(env, thiz);
    fmod_running = 1;
    if (pthread_create(&fmod_thread, NULL, fmod_dsp, NULL) != 0) {
        fmod_running = 0;
        (*env)->DeleteGlobalRef(env, fmod_client);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_solveren_android_sdk_bindings_unity_FMODAudioClient_native_1terminate(
        JNIEnv *env, jobject thiz) {
    if (!fmod_running || !(*env)->IsSameObject(env, thiz, fmod_client)) {
        return JNI_FALSE;
    }
    fmod_running = 0;
    pthread_join(fmod_thread, NULL);
    (*env)->DeleteGlobalRef(env, fmod_client);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_jp_solveren_android_sdk_bindings_unity_FMODAudioClient_native_1getSampleRate(
        JNIEnv *env, jobject thiz) {
    return FMOD_RATE;
}

JNIEXPORT jint JNICALL Java_jp_solveren_android_sdk_bindings_unity_FMODAudioClient_native_1getChannels(
        JNIEnv *env, jobject thiz) {
    return 2;
}
