package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the stream is sending more than its rate.
 */
final class StatusBusyNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    StatusBusyNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that same one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onStatusChangedBusy();
    }
}
