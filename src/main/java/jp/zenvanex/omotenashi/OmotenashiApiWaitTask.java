/*
 * Holds a task's background send until the AppViewerId preference is non-empty, but only when the
 * caller asks to wait for CONVERSION. The wait polls on the worker thread before
 * OmotenashiApiTask's normal send runs. If the ID does not appear in time, the send is skipped and
 * an error response carrying an IOException is returned instead.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiResponse;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

public class OmotenashiApiWaitTask extends OmotenashiApiTask {
    /**
     * Polling gives up after 30 000 ms, which at the 50 ms interval is 600 checks.
     */
    private static final long IDS_TIMEOUT_TIME_MSEC = 30 * 1000;
    private static final long INTERVAL_TIME_MSEC = 50;

    /**
     * NONE adds no wait; doInBackground checks only for CONVERSION.
     */
    public enum WaitTarget {
        CONVERSION, NONE
    }

    @NonNull
    private final EnumSet<WaitTarget> mWaitTarget;

    public OmotenashiApiWaitTask(
            @NonNull ApiTaskResponseListener listener,
            @NonNull EnumSet<WaitTarget> waitTarget,
            boolean doRetry,
            @NonNull ReadTimeout timeout
    ) {
        super(listener, doRetry, timeout);
        this.mWaitTarget = waitTarget;
    }

    /**
     * AppViewerIdがセットされるのを待つ。
     *
     * @return 何事もなければnullを返す。タイムアウトした場合はエラーのレスポンスを返す。
     */
    @Nullable
    private ApiResponse waitForIds() {
        OmoteLog.i("Waiting for AppViewerId... #%s", getTaskId());

        long waitedMsec = 0;
        // waitedMsec counts sleep intervals, not wall-clock time, so slow preference reads stretch
        // the real wait past 30 s. An interrupt is logged and the loop keeps polling.
        while (AppViewerIdPreference.safeGet().isEmpty()) {
            if (waitedMsec >= IDS_TIMEOUT_TIME_MSEC) {
                return ApiResponse.createOnException(new IOException("Omotenashi API Request has been cancelled. (AppViewerId should not be empty."));
            }
            try {
                Thread.sleep(INTERVAL_TIME_MSEC);
            } catch (InterruptedException ie) {
                OmoteLog.w("An error occurred while waiting AppViewerId: %s", ie.getLocalizedMessage());
            }
            waitedMsec += INTERVAL_TIME_MSEC;
        }
        return null;
    }

    /**
     * WaitTargetにCONVERSIONが含まれる場合はAppViewerIdを待つ。
     */
    @WorkerThread
    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... requests) {
        if (mWaitTarget.contains(WaitTarget.CONVERSION)) {
            ApiResponse response = waitForIds();
            if (response != null) {
                return response;
            }
        }
        return super.doInBackground(requests);
    }

}
