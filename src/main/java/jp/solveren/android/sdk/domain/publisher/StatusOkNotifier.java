package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the stream is flowing.
 */
final class StatusOkNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    StatusOkNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onStatusChangedOk();
    }
}
