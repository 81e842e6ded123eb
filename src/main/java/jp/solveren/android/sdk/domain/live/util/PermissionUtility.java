package jp.solveren.android.sdk.domain.live.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

/**
 * Permission checks and requests for an Activity, with no state of its own.
 */
public final class PermissionUtility {

    /**
     * The answer reaches the activity's onRequestPermissionsResult under this code.
     */
    private static final int REQUEST_CODE = 1;

    private PermissionUtility() {
    }

    public static boolean hasPermission(final Activity activity, final String permission) {
        return activity.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user for a permission the app does not hold yet (runtime permissions exist from
     * Android 6.0; before that, what the manifest declares is granted at install).
     */
    public static void requestPermission(final Activity activity, final String permission) {
        // The version check guards requestPermissions, which does not exist below Android 6.0.
        if (!hasPermission(activity, permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[] {permission}, REQUEST_CODE);
        }
    }
}
