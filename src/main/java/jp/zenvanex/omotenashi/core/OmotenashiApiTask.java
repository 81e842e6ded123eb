/*
 * Extends ApiTask so that timed-out requests are kept for retry. On a timeout, the request is
 * stored in RetryQueue when retrying is on and its header count is below MAX_RETRY_COUNT.
 * sendRetryRequest drains the queue on a background thread and resends the stored requests one
 * after another, synchronously. A retry that times out again is put back in the queue and stops
 * the drain; any other I/O error also stops it.
 */
package jp.zenvanex.omotenashi.core;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zenvanex.omotenashi.core.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.core.http.ApiTask;
import jp.zenvanex.omotenashi.core.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.core.http.ReadTimeout;

class OmotenashiApiTask extends ApiTask {
    private final boolean mDoRetry;

    /**
     * @param doRetry true: リトライする. false: リトライしない.
     */
    public OmotenashiApiTask(ApiTaskResponseListener listener, boolean doRetry, ReadTimeout timeout) {
        super(listener, timeout);
        mDoRetry = doRetry;
    }

    @Override
    protected void handleTimeoutException(AbstractApiRequest request) {
        OmoteLog.w("API問い合わせがタイムアウトしました。");

        if (mDoRetry) {
            prepareForRetry(request);
        } else {
            OmoteLog.w("リトライフラグがOFFなのでリトライしません。");
        }
    }

    final void prepareForRetry(AbstractApiRequest request) {
        // リトライキューに入れる
        if (request.getHeader().getRetryCount() < RetryQueue.MAX_RETRY_COUNT) {
            RetryData data = RetryData.encodeRequest(request);
            RetryQueue.getInstance().enqueue(data);
        } else {
            OmoteLog.w("リトライ上限に達したのでこのリクエストは破棄します。");
            OmoteLog.w(request.toString());
        }
    }

    @Override
    protected void sendRetryRequest() {
        // A new single-thread executor is created on each call and shut down once the work is
        // handed over.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The loop is bounded by MAX_RETRY_COUNT, so at most five entries are taken per call even
        // when more are queued. The rest wait for a later call.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RetryQueue queue = RetryQueue.getInstance();

                // 指定回数リトライ
                for (int i = 0; i < RetryQueue.MAX_RETRY_COUNT; i++) {
                    // リトライキューが空なら終了
                    if (queue.count() == 0) {
                        break;
                    }

                    // dequeue deletes the row before the send. Only the timeout path below writes
                    // the request back to the queue.
                    RetryData data = queue.dequeue();

                    if (data == null) {
                        OmoteLog.w("Failed to dequeue data for retry.");
                        // A skipped entry still uses up one of the loop's iterations.
                        continue;
                    }

                    AbstractApiRequest request = data.restoreHttpRequest();

                    if (request == null) {
                        OmoteLog.w("Failed to restore request #%d for retry.", data.getId());
                        continue;
                    }

                    OmoteLog.d("Request(Retry: #%d)#%s %s", data.getId(), getTaskId(), request.toString());

                    // リトライリクエストを同期で送信
                    try {
                        sendRequest(request);
                    } catch (SocketTimeoutException e) {
                        // リトライがタイムアウトしたら、またキューに入れて終了
                        OmoteLog.w("Timeout. (Retry:#%d, Task:#%s) %s",
                                data.getId(), getTaskId(), e.getMessage());
                        // This goes through the same cap check, using the count from the restored
                        // request's header.
                        prepareForRetry(request);
                        break;
                    } catch (IOException e) {
                        OmoteLog.printStackTrace(e);
                        break;
                    }
                }
            }
        });
        // shutdown lets the task already submitted run to the end but accepts no more work, so the
        // thread ends once run returns.
        executor.shutdown();
    }
}
