package jp.solveren.android.sdk.domain.publisher;

/**
 * Tells the publisher's listener that the session failed for another reason.
 */
final class UnknownErrorNotifier implements Runnable {
    private final RtmpEvents.RtmpEventListener listener;

    UnknownErrorNotifier(RtmpPublisher publisher) {
        // Reads the listener once, when built. run calls that same one.
        listener = publisher.listener;
    }

    @Override
    public void run() {
        listener.onErrorUnknown();
    }
}
