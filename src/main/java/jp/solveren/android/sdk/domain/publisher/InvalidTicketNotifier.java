package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the session's ticket (token) is not valid.
 */
final class InvalidTicketNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    InvalidTicketNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that same one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onErrorInvalidTicket();
    }
}
