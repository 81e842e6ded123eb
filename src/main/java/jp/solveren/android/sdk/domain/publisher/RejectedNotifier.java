package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the server refused the connection.
 */
final class RejectedNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    RejectedNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onErrorRejected();
    }
}
