package jp.solveren.android.sdk.infrastructure.memory;

import java.nio.ByteBuffer;

/**
 * Bytes that can be copied out into a caller's buffer.
 */
public interface CopyableBuffer {
    void copyTo(ByteBuffer dest);

    /**
     * How many bytes copyTo writes; callers size dest by it.
     */
    int getSize();
}
