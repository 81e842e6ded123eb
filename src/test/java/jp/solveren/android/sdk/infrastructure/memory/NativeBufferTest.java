/*
 * Checks NativeBuffer's copying and reference counting on a buffer built over Java-owned direct
 * memory through its non-public (long, ByteBuffer) constructor. A copy always reads from the start
 * and fills at most the destination's length, a release frees the memory only when the count
 * reaches zero, and use after that throws IllegalStateException.
 */
package jp.solveren.android.sdk.infrastructure.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

import jp.solveren.android.sdk.infrastructure.NativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBufferTest {

    /** A buffer over Java-owned direct memory: id 0, which the native release leaves alone. */
    static NativeBuffer buffer(byte... bytes) throws Exception {
        NativeUtil.load();
        Constructor<NativeBuffer> constructor =
                NativeBuffer.class.getDeclaredConstructor(long.class, ByteBuffer.class);
        constructor.setAccessible(true);
        ByteBuffer direct = ByteBuffer.allocateDirect(bytes.length);
        // clear sets the position back to 0 after put, so the buffer exposes all of its bytes from
        // the start.
        direct.put(bytes).clear();
        return constructor.newInstance(0L, direct);
    }

    @Test
    public void copiesFromTheStartAndFreesAtTheLastRelease() throws Exception {
        NativeBuffer buffer = buffer((byte) 1, (byte) 2, (byte) 3);
        // Copying twice gives the same bytes, so copyTo does not move the source's position.
        for (int i = 0; i < 2; i++) {
            ByteBuffer dest = ByteBuffer.allocate(3);
            buffer.copyTo(dest);
            assertArrayEquals(new byte[] {1, 2, 3}, dest.array());
        }
        byte[] shorter = new byte[2];
        // A shorter destination receives only its own length, here the first 2 bytes.
        buffer.copyTo(shorter);
        assertArrayEquals(new byte[] {1, 2}, shorter);

        // The count goes to two, so the first release keeps the memory and the size stays 3.
        buffer.incrementReferenceCount();
        buffer.release();
        assertEquals(3, buffer.getSize());
        buffer.release();
        // The last release frees the memory, and the size reports 0.
        assertEquals(0, buffer.getSize());
        try {
            // Both copying and releasing again fail once the buffer is freed.
            buffer.copyTo(new byte[1]);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            buffer.release();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
