/*
 * Looks for this process in the activity manager's list of running processes and reports
 * foreground only when its importance is exactly IMPORTANCE_FOREGROUND.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Tells whether the app's process is the one the user sees.
 */
class AppForegroundDetector {

    static boolean isAppForeground(@NonNull Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The list can be null. Both that case and a process missing from the list count as not
        // foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
