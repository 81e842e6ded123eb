package jp.solveren.android.sdk.infrastructure;

import android.util.Log;

/**
 * The SDK's log. d, i, w and e write under the caller's tag; postReleaseError reports problems
 * that must show up in a released build too, under the SDK's own tag.
 */
public class Logger {
    /**
     * Used only by postReleaseError; the other methods take the caller's tag.
     */
    private static final String TAG = "SDK";

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Ignores any caller tag: these errors always appear under the SDK's tag, with their stack
     * trace.
     */
    public static void postReleaseError(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
