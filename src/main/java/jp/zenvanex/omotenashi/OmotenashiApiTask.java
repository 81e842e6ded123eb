/*
 * Adds a retry policy to the generic API task, backed by RetryQueue. When a request times out, it
 * is stored in the queue if retries are enabled for this task and its retry count is under
 * RetryQueue.MAX_RETRY_COUNT. sendRetryRequest later drains up to that many stored requests on a
 * separate thread. It resends each one and stops at the first network failure.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiTask;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

class OmotenashiApiTask extends ApiTask {
    /**
     * Set for each task. When false, a timed-out request is logged and dropped instead of queued.
     */
    private final boolean mDoRetry;

    public OmotenashiApiTask(
            @NonNull ApiTaskResponseListener listener,
            boolean doRetry,
            @NonNull ReadTimeout timeout
    ) {
        super(listener, timeout);
        this.mDoRetry = doRetry;
    }

    /**
     * リトライキューに積む。
     * ApiRequestHead#RetryCount が上限未満の場合のみキューに積む。
     */
    final void prepareForRetry(@NonNull AbstractApiRequest request) {
        // リトライ回数が上限に達しているかチェックする
        if (request.getHeader().getRetryCount() < RetryQueue.MAX_RETRY_COUNT) {
            // リトライリクエストをキューに追加する
            RetryQueue.getInstance().enqueue(RetryData.encodeRequest(request));
        } else {
            // With MAX_RETRY_COUNT at 5, a request whose header reports a retry count of 5 or more
            // ends up here and is only logged.
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(request.toString());
        }
    }

    @Override
    protected void handleTimeoutException(@NonNull AbstractApiRequest request) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");
        if (mDoRetry) {
            prepareForRetry(request);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    @Override
    protected void sendRetryRequest() {
        // Runs off the calling thread because the queue is backed by SQLite and requests block on
        // the network. The executor is shut down once the work is handed over, so its thread ends
        // with it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                RetryQueue instance = RetryQueue.getInstance();

                // Caps one drain at MAX_RETRY_COUNT (5) requests, and anything left stays queued
                // for a later call. The count check ends the loop early once the queue is empty.
                for (int i = 0; i < RetryQueue.MAX_RETRY_COUNT; i++) {
                    if (instance.count() == 0L) {
                        break;
                    }
                    RetryData retryData = instance.dequeue();
                    if (retryData == null) {
                        // dequeueに失敗したら次の要素へ進む
                        OmoteLog.w("Failed to dequeue data for retry.");
                        continue;
                    }

                    AbstractApiRequest request = retryData.restoreHttpRequest();
                    // dequeue has already deleted the row, so a row that cannot be turned back
                    // into a request is lost rather than retried.
                    if (request == null) {
                        OmoteLog.w("Failed to restore request #%d for retry.", retryData.getId());
                        continue;
                    }

                    OmoteLog.d("Request(Retry: #%d)#%s %s", retryData.getId(), getTaskId(), request.toString());
                    try {
                        // A timeout re-queues only this request, subject to its retry count, and
                        // ends the drain. Any other IOException also ends the drain but does not
                        // re-queue, so that request is dropped.
                        sendRequest(request);
                    } catch (SocketTimeoutException e) {
                        OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s", retryData.getId(), getTaskId(), e.getMessage());
                        prepareForRetry(request);
                        break;

                    } catch (IOException e) {
                        OmoteLog.printStackTrace(e);
                        break;
                    }
                }
            }
        });
        executor.shutdown();
    }
}
