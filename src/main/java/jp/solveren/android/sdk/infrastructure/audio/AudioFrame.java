package jp.solveren.android.sdk.infrastructure.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One block of 16-bit PCM that a mixer track hands over: the track puts its bytes into data, up to
 * its limit, and the mixer reads them from the start.
 */
public class AudioFrame {
    public ByteBuffer data;

    /** Makes data an empty direct buffer that takes size bytes. */
    public void reset(int size) {
        // The buffer only grows, so data's capacity may be larger than size.
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.clear();
        data.limit(size);
    }
}
