/*
 * Loads the native library once and hands it the device SDK level; sleepMillis makes sure of that
 * load before it sleeps in native code.
 */
package jp.solveren.android.sdk.infrastructure;

import android.os.Build;

public class NativeUtil {
    private static boolean loaded;

    public static void load() {
        if (loaded) {
            return;
        }
        Bootstrap.prepare();
        try {
            System.loadLibrary("niconico");
            native_initializeNative(Build.VERSION.SDK_INT);
        } catch (UnsatisfiedLinkError e) {
            loaded = false;
            return;
        }
        // Only the native side's own answer sets the flag, so a failed link or a false answer
        // makes the next load() run the whole sequence again.
        loaded = native_isLoaded();
    }

    public static void sleepMillis(long milliseconds) {
        load();
        native_nativeSleepMillis(milliseconds);
    }

    private static native void native_initializeNative(int sdkVersion);

    private static native boolean native_isLoaded();

    private static native void native_nativeSleepMillis(long millis);
}
