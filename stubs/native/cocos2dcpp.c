/*
 * Stand-in for the cocos2d-x engine's native half (the game's C++ library): the JNI side of every
 * NicoNicoCocos.native* callback. Each one prints the call and its arguments, as the engine would
 * receive them, and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

#define CALLBACK(name) JNIEXPORT void JNICALL Java_jp_solveren_android_sdk_NicoNicoCocos_##name

/*
 * Prints through Java's System.out, so the line keeps its place among the program's own output
 * (the test runner would not show a write to the process's stdout).
 */
static void say(JNIEnv *env, const char *line)
{
    char buf[2048];
    snprintf(buf, sizeof buf, "[engine] %s", line);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, buf));
}

/* Copies a Java string into buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "\"%s\"", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define NOARGS(name) CALLBACK(name)(JNIEnv *env, jclass cls) { say(env, #name "()"); }

NOARGS(nativeNiconicoDidPostBroadcasterComment)
NOARGS(nativeNiconicoDidFinishAuthenticate)
NOARGS(nativeNiconicoDidFinishPublishing)
NOARGS(nativeNiconicoDidHideChildView)
NOARGS(nativeNiconicoDidHideView)
NOARGS(nativeNiconicoDidPausePublishing)
NOARGS(nativeNiconicoDidResumePublishing)
NOARGS(nativeNiconicoDidSetSpeakerEnabled)
NOARGS(nativeNiconicoDidShowChildView)
NOARGS(nativeNiconicoDidShowView)
NOARGS(nativeNiconicoDidStartPublishing)
NOARGS(nativeNiconicoDidUpdateProgramStatistics)
NOARGS(nativeNiconicoProgramEndPrenotice)
NOARGS(nativeNiconicoWillHideChildView)
NOARGS(nativeNiconicoWillHideView)
NOARGS(nativeNiconicoWillShowChildView)
NOARGS(nativeNiconicoWillShowView)
NOARGS(nativeNiconicoDidBeginWaitingForPublishing)
NOARGS(nativeNiconicoReadyForPublishing)

CALLBACK(nativeNiconicoDidCheckSpeakerAvailability)(JNIEnv *env, jclass cls, jboolean isSuccessful,
        jint errorCode, jstring errorDomain, jstring errorDetails)
{
    char line[1024], a[256], b[512];
    snprintf(line, sizeof line, "nativeNiconicoDidCheckSpeakerAvailability(%s, %d, %s, %s)",
             isSuccessful ? "true" : "false", errorCode, str(env, errorDomain, a, sizeof a),
             str(env, errorDetails, b, sizeof b));
    say(env, line);
}

CALLBACK(nativeNiconicoDidFailPostingBroadcasterComment)(JNIEnv *env, jclass cls, jint errorCode,
        jstring errorDomain, jstring errorDetails)
{
    char line[1024], a[256], b[512];
    snprintf(line, sizeof line, "nativeNiconicoDidFailPostingBroadcasterComment(%d, %s, %s)", errorCode,
             str(env, errorDomain, a, sizeof a), str(env, errorDetails, b, sizeof b));
    say(env, line);
}

CALLBACK(nativeNiconicoDidFailWithError)(JNIEnv *env, jclass cls, jint errorCode, jstring errorDomain,
        jstring errorDetails)
{
    char line[1024], a[256], b[512];
    snprintf(line, sizeof line, "nativeNiconicoDidFailWithError(%d, %s, %s)", errorCode,
             str(env, errorDomain, a, sizeof a), str(env, errorDetails, b, sizeof b));
    say(env, line);
}

CALLBACK(nativeNiconicoDidReceiveBroadcasterComment)(JNIEnv *env, jclass cls, jint vpos, jstring userId,
        jint type, jlong whenPost)
{
    char line[1024], a[256];
    snprintf(line, sizeof line, "nativeNiconicoDidReceiveBroadcasterComment(%d, %s, %d, %lld)", vpos,
             str(env, userId, a, sizeof a), type, (long long) whenPost);
    say(env, line);
}

CALLBACK(nativeNiconicoDidReceiveBroadcasterCommentWhileDisconnected)(JNIEnv *env, jclass cls, jint vpos,
        jstring userId, jint type)
{
    char line[1024], a[256];
    snprintf(line, sizeof line, "nativeNiconicoDidReceiveBroadcasterCommentWhileDisconnected(%d, %s, %d)", vpos,
             str(env, userId, a, sizeof a), type);
    say(env, line);
}

static void comment(JNIEnv *env, const char *name, jint vpos, jint rank, jint number, jint roleType,
                    jstring text, jint type, jboolean is184)
{
    char line[1536], a[1024];
    snprintf(line, sizeof line, "%s(%d, %d, %d, %d, %s, %d, %s)", name, vpos, rank, number, roleType,
             str(env, text, a, sizeof a), type, is184 ? "true" : "false");
    say(env, line);
}

CALLBACK(nativeNiconicoDidReceiveComment)(JNIEnv *env, jclass cls, jint vpos, jint rank, jint number,
        jint roleType, jstring text, jint type, jboolean is184)
{
    comment(env, "nativeNiconicoDidReceiveComment", vpos, rank, number, roleType, text, type, is184);
}

CALLBACK(nativeNiconicoDidReceiveCommentWhileDisconnected)(JNIEnv *env, jclass cls, jint vpos, jint rank,
        jint number, jint roleType, jstring text, jint type, jboolean is184)
{
    comment(env, "nativeNiconicoDidReceiveCommentWhileDisconnected", vpos, rank, number, roleType, text, type,
            is184);
}

static void backStagePass(JNIEnv *env, const char *name, jint vpos, jstring userId, jstring nickname,
                          jint number, jint type)
{
    char line[1024], a[256], b[512];
    snprintf(line, sizeof line, "%s(%d, %s, %s, %d, %d)", name, vpos, str(env, userId, a, sizeof a),
             str(env, nickname, b, sizeof b), number, type);
    say(env, line);
}

CALLBACK(nativeNiconicoDidReceiveBackStagePassComment)(JNIEnv *env, jclass cls, jint vpos, jstring userId,
        jstring nickname, jint number, jint type)
{
    backStagePass(env, "nativeNiconicoDidReceiveBackStagePassComment", vpos, userId, nickname, number, type);
}

CALLBACK(nativeNiconicoDidReceiveBackStagePassCommentWhileDisconnected)(JNIEnv *env, jclass cls, jint vpos,
        jstring userId, jstring nickname, jint number, jint type)
{
    backStagePass(env, "nativeNiconicoDidReceiveBackStagePassCommentWhileDisconnected", vpos, userId, nickname,
                  number, type);
}

CALLBACK(nativeNiconicoDidUpdateElapsedTime)(JNIEnv *env, jclass cls, jlong elapsedTime, jlong remainingTime)
{
    char line[256];
    snprintf(line, sizeof line, "nativeNiconicoDidUpdateElapsedTime(%lld, %lld)", (long long) elapsedTime,
             (long long) remainingTime);
    say(env, line);
}

CALLBACK(nativeGetNicoSolveRenCompositionLayoutCallback)(JNIEnv *env, jclass cls, jint width, jint height,
        jint cIleft, jint cItop, jint cIwidth, jint cIheight,
        jint cPleft, jint cPtop, jint cPwidth, jint cPheight,
        jint textureID, jboolean isPortrait, jboolean enableBackgroundImageAnimation, jboolean flipY)
{
    char line[512];
    snprintf(line, sizeof line,
             "nativeGetNicoSolveRenCompositionLayoutCallback(%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %s, %s, %s)",
             width, height, cIleft, cItop, cIwidth, cIheight, cPleft, cPtop, cPwidth, cPheight, textureID,
             isPortrait ? "true" : "false", enableBackgroundImageAnimation ? "true" : "false",
             flipY ? "true" : "false");
    say(env, line);
}
