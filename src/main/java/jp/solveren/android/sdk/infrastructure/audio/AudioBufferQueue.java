package jp.solveren.android.sdk.infrastructure.audio;

import java.nio.ByteBuffer;

import jp.solveren.android.sdk.infrastructure.memory.NativeBuffer;

/**
 * A ring of PCM bytes between a writer and the mixer that reads it. It tells its source when it
 * has filled up to the full size and when it has drained below half of it again.
 */
public class AudioBufferQueue {

    /**
     * Called while the queue's lock is held, on the writing or reading thread; queue calls from
     * other threads wait until it returns.
     */
    public interface AudioTrackSource {
        void onBufferStateChange(int newState);
    }

    public static final class BufferState {
        public static final int WRITABLE = 0;
        public static final int FULL = 1;

        private BufferState() {}
    }

    private final byte[] ring;
    private final int fullSize;
    private final AudioTrackSource source;
    /**
     * size bytes are stored from readPosition on, wrapping at ring.length, and writes go just
     * after them.
     */
    private int readPosition;
    private int size;
    private int state = BufferState.WRITABLE;

    public AudioBufferQueue(int capacity, int fullSize, AudioTrackSource source) {
        ring = new byte[capacity];
        this.fullSize = fullSize;
        this.source = source;
    }

    public synchronized int getBufferedSize() {
        return size;
    }

    /**
     * Writes what fits, or, when blocking, waits for room until all is written. Returns the bytes
     * written.
     */
    public synchronized int write(ByteBuffer src, boolean blocking) {
        int written = 0;
        while (src.hasRemaining()) {
            int free = ring.length - size;
            if (free == 0) {
                if (!blocking) {
                    break;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller and returns what was written so far.
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            // Copies only up to the ring's end; the next pass wraps to 0. With length 8,
            // readPosition 6 and size 1, this writes one byte at 7 and the next pass writes at 0.
            int at = (readPosition + size) % ring.length;
            int n = Math.min(Math.min(free, src.remaining()), ring.length - at);
            src.get(ring, at, n);
            size += n;
            written += n;
        }
        // Wakes a reader waiting in readData.
        notifyAll();
        if (state == BufferState.WRITABLE && size >= fullSize) {
            state = BufferState.FULL;
            source.onBufferStateChange(state);
        }
        return written;
    }

    public int writeNative(NativeBuffer buffer, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(buffer.getSize());
        buffer.copyTo(bytes);
        bytes.flip();
        return write(bytes, blocking);
    }

    /**
     * Waits up to timeoutUs for data, then moves what there is, as far as the frame has room, into
     * the frame.
     */
    public synchronized void readData(int timeoutUs, AudioFrame result) throws InterruptedException {
        // A timeout of 0 or less returns at once when the queue is empty.
        long deadline = System.nanoTime() + timeoutUs * 1000L;
        while (size == 0) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return;
            }
            // The time left is split into milliseconds and leftover nanoseconds. A wake-up without
            // data loops and waits out the rest.
            wait(left / 1000000, (int) (left % 1000000));
        }
        ByteBuffer dest = result.data;
        while (size > 0 && dest.hasRemaining()) {
            int n = Math.min(Math.min(size, dest.remaining()), ring.length - readPosition);
            dest.put(ring, readPosition, n);
            readPosition = (readPosition + n) % ring.length;
            size -= n;
        }
        notifyAll();
        // Half of fullSize leaves a gap between the two changes: with fullSize 4096, FULL comes at
        // 4096 or more, and WRITABLE only below 2048.
        if (state == BufferState.FULL && size < fullSize / 2) {
            state = BufferState.WRITABLE;
            source.onBufferStateChange(state);
        }
    }
}
