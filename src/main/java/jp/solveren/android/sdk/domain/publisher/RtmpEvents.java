package jp.solveren.android.sdk.domain.publisher;

/**
 * The events of an RTMP session, as RtmpPublisher reports them.
 */
public final class RtmpEvents {

    /**
     * Each method is called on a thread of its own, one per event.
     */
    public interface RtmpEventListener {
        /**
         * Calls come on separate threads, so implementations must not assume any order or thread.
         */
        void onConnect();

        void onStatusChangedOk();

        void onStatusChangedBusy();

        void onStatusChangedNeedRetry();

        void onStopped();

        void onErrorRejected();

        void onErrorInvalidTicket();

        void onErrorUnknown();
    }

    /**
     * Never instantiated; the class only holds the listener interface.
     */
    private RtmpEvents() {
    }
}
