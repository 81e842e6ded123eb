package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the session has connected.
 */
final class ConnectedNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    ConnectedNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onConnect();
    }
}
