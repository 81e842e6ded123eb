/*
 * Drives a native RTMP publishing session. start2 parses the URL, creates the native publisher and
 * starts a watcher thread; the send methods pass audio and video configs and frames with
 * timestamps in seconds; close2 ends the session. A one-permit semaphore marks whether a session
 * is open, and every public method synchronizes on the instance so that native calls do not
 * overlap. Native code reports status changes through the private callbacks, each of which
 * notifies the listener on a new thread.
 */
package jp.solveren.android.sdk.domain.publisher;

import android.net.Uri;

import java.util.concurrent.Semaphore;

import jp.solveren.android.sdk.infrastructure.Logger;
import jp.solveren.android.sdk.infrastructure.NativeUtil;

public class RtmpPublisher {
	static final String TAG = RtmpPublisher.class.getSimpleName();

    /**
     * Holds one permit. start2 takes it and does not give it back itself, so a taken permit means
     * a session is open, and a later start2 waits until the permit is returned.
     */
    final Semaphore semaphore = new Semaphore(1);

    RtmpEvents.RtmpEventListener listener;

	private native void native_rtmppublisher(String host, int port, String url, String path, String token, int bytesPerSecond);
	final native void native_start();
	private native void native_sendAvcDecoderConfig(byte[] config, double seconds);
	private native void native_sendAacSpecificConfig(byte[] config, double seconds);
	private native void native_sendAvcFrame(byte[] buffer, boolean keyFrame, double seconds);
	private native void native_sendAacFrame(byte[] buffer, double seconds);
	private native void native_close();

    public final synchronized void close2() {
        Logger.d(TAG, "called close()");
        // A free permit means no start2 holds it, so there is no native session to close.
        if (semaphore.availablePermits() > 0) {
            // 接続中でなければ停止の通知だけを行う
            onNativeStopped();
            Logger.d(TAG, "executed onNativeStopped()");
        } else {
            NativeUtil.load();
            native_close();
            Logger.d(TAG, "executed native_close()");
        }
    }

	public final synchronized void start2(String url, String token, int bps, RtmpEvents.RtmpEventListener listener) {
        Logger.d(TAG, "try semaphore.acquire()");
        try {
            // This waits while another session holds the permit, giving up the monitor so that
            // close2 can end that session. An interrupt aborts the start without connecting.
            while (!semaphore.tryAcquire()) {
                wait(100);
            }
        } catch (InterruptedException e) {
            Logger.postReleaseError("failed semaphore.acquire()", e);
            return;
        }
        Logger.d(TAG, "executed semaphore.acquire()");

		Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (uri.getQuery() != null && uri.getQuery().length() > 0) {
            path += "?" + uri.getQuery();
        }
        if (path.startsWith("/")) {
            path = path.trim().substring(1);
        }

		// bps is bits per second, and integer division turns it into bytes: 2,000,000 becomes
		// 250,000 and 1,001 becomes 125.
		int bytesPerSecond = bps / 8;

        NativeUtil.load();
		// The arguments are passed in this order: host, port, full URL, path, token and rate.
		native_rtmppublisher(uri.getHost(), uri.getPort(), url, path, token, bytesPerSecond);

        // The listener is stored after the native publisher is created; the callbacks below skip
        // notification while it is null.
        this.listener = listener;

        // The watcher runs on its own thread and is handed this publisher, so start2 returns
        // without waiting for the connection.
        new Thread(new RtmpWatcher(this)).start();
        Logger.d(TAG, "watcher thread was started");
    }

    /**
     * AAC Audio Specific Configを送信
     * 
     * @param config
     *            AAC Audio Specific Configのデータ
     */
    public final synchronized void sendAacSpecificConfig(byte[] config) {
        NativeUtil.load();
        native_sendAacSpecificConfig(config, 0);
    }

    /**
     * AAC Audio Frameを送信
     * 
     * @param buffer
     *            AAC Audio Frameのデータ
     * @param timestamp
     *            タイムスタンプ
     */
    public final void sendAacFrame(byte[] buffer, long timestamp) {
        synchronized (this) {
            NativeUtil.load();
            // Millisecond timestamps are converted to seconds, so 1500 becomes 1.5; the config
            // senders pass 0 instead.
            native_sendAacFrame(buffer, ((double) timestamp) / 1000);
        }
    }

    /**
     * H.264 Video Frameを送信
     * 
     * @param buffer
     *            H.264 Video Frameのデータ
     * @param keyframe
     *            キーフレームである場合はtrue、そうでない場合はfalse
     * @param timestamp
     *            タイムスタンプ
     */
    public final void sendAvcFrame(byte[] buffer, boolean keyframe, long timestamp) {
        synchronized (this) {
            NativeUtil.load();
            native_sendAvcFrame(buffer, keyframe, ((double) timestamp) / 1000);
        }
    }

    /**
     * AVC (H.264 Video) Decoder Configを送信
     * 
     * @param config
     *            AVC Decoder Configのデータ
     */
    public final synchronized void sendAvcDecoderConfig(byte[] config) {
        NativeUtil.load();
        native_sendAvcDecoderConfig(config, 0);
    }

	/*
	 * 以下の関数はネイティブコードから呼び出され、RTMPの状態の変化を
	 * リスナーが設定されていれば別スレッドで通知する
	 * */

    private void onNativeStatusChangedBusy() {
        if (listener != null) {
            new Thread(new StatusBusyNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP status changed:BUSY");
    }

    private void onNativeStatusChangedNeedRetry() {
        if (listener != null) {
            new Thread(new StatusNeedRetryNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP status changed:NEED_RETRY");
    }

    private void onNativeStatusChangedOk() {
        if (listener != null) {
            new Thread(new StatusOkNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP status changed:OK");
    }

    /**
     * close2 also calls this directly when no session is open. Because each notifier runs on a
     * fresh thread, the listener may see successive events in a different order.
     */
    private void onNativeStopped() {
        if (listener != null) {
            new Thread(new StoppedNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP was stopped");
    }

    private void onNativeConnect() {
        if (listener != null) {
            new Thread(new ConnectedNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP was connected");
    }

    private void onNativeErrorRejected() {
        if (listener != null) {
            new Thread(new RejectedNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP was stopped with error:REJECTED");
    }

    private void onNativeErrorInvalidTicket() {
        if (listener != null) {
            new Thread(new InvalidTicketNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP was stopped with error:INVALID_TICKET");
    }

    private void onNativeErrorUnknown() {
        if (listener != null) {
            new Thread(new UnknownErrorNotifier(this)).start();
        }
        Logger.d(TAG, "RTMP was stopped with error:UNKNOWN");
    }
}
