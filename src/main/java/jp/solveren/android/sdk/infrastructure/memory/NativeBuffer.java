/*
 * Wraps a direct ByteBuffer whose memory is freed by native code, with a manual reference count so
 * several holders can share it. Every method is synchronized on the instance. The constructor
 * starts the count at 1, and each incrementReferenceCount call must be matched by one release. The
 * last release frees the native memory and nulls the buffer, so later copies throw and getSize
 * returns 0.
 */
package jp.solveren.android.sdk.infrastructure.memory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NativeBuffer implements CopyableBuffer {

    private long bufferId; // Access to bufferId is synchronized.
    private int referenceCount; // Access to referenceCount is synchronized.

    // Access to directBuffer is synchronized.
    private ByteBuffer directBuffer;

    private NativeBuffer(long bufferId, ByteBuffer directBuffer) {
        this.bufferId = bufferId;
        this.directBuffer = directBuffer;
        this.referenceCount = 1;
    }

    @Override
    public synchronized void copyTo(ByteBuffer dest) {
        if (directBuffer == null) {
            throw new IllegalStateException("directBuffer already released");
        }
        // Saving and restoring the position keeps the copy from consuming the source; put advances
        // it, so a second copy would otherwise find nothing left.
        int position = directBuffer.position();
        dest.put(directBuffer);
        ((Buffer) directBuffer).position(position);
    }

    public synchronized void copyTo(byte[] dest) {
        if (directBuffer == null) {
            throw new IllegalStateException("directBuffer already released");
        }
        int position = directBuffer.position();
        // Reads from the current position, so a 16-byte buffer copied into a 10-byte array fills
        // only those 10 bytes.
        directBuffer.get(dest, 0, Math.min(dest.length, directBuffer.capacity()));
        ((Buffer) directBuffer).position(position);
    }

    @Override
    public synchronized int getSize() {
        if (directBuffer == null) {
            return 0;
        }
        return directBuffer.capacity();
    }

    public synchronized void incrementReferenceCount() {
        ++referenceCount;
    }

    public synchronized void release() {
        if (directBuffer == null) {
            throw new IllegalStateException("directBuffer already released");
        }

        --referenceCount;
        // Any holder still counted keeps the memory alive; only the release that brings the count
        // to 0 reaches native_release.
        if (referenceCount > 0) {
            return;
        }

        native_release();
        bufferId = 0;
        directBuffer = null;
    }

    private native void native_release();
}
