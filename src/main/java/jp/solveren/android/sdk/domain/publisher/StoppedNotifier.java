package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the session has stopped.
 */
final class StoppedNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    StoppedNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onStopped();
    }
}
