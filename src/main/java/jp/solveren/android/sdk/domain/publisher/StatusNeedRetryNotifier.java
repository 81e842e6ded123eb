package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that sending failed and the session must be tried again.
 */
final class StatusNeedRetryNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    StatusNeedRetryNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that same one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onStatusChangedNeedRetry();
    }
}
