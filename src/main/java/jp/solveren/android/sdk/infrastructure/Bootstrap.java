package jp.solveren.android.sdk.infrastructure;

/**
 * Runs once per process before the SDK's native library is loaded.
 */
public class Bootstrap {
    private static final String TAG = Bootstrap.class.getSimpleName();

    private static boolean prepared;

    /**
     * synchronized, so concurrent first callers run the body only once.
     */
    public static synchronized void prepare() {
        if (prepared) {
            return;
        }
        // Set before the work, so a second call returns at once.
        prepared = true;
        Logger.d(TAG, "prepare: loading the native library for " + System.getProperty("os.arch"));
    }
}
