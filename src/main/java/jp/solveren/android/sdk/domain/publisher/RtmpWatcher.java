package jp.solveren.android.sdk.domain.publisher;

import jp.solveren.android.sdk.infrastructure.Logger;

/**
 * Runs the publisher's native session, which returns once the session has stopped or failed, and
 * then gives the permit back, so that a later start2 can take it and close2 no longer closes.
 */
final class RtmpWatcher implements Runnable {
    private final RtmpPublisher publisher;

    RtmpWatcher(RtmpPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        try {
            publisher.native_start();
        } finally {
            // In finally, so a native session that throws still returns the permit. Without it, no
            // later start2 could take it.
            publisher.semaphore.release();
            Logger.d(RtmpPublisher.TAG, "executed semaphore.release()");
        }
    }
}
