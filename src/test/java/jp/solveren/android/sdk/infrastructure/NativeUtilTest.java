package jp.solveren.android.sdk.infrastructure;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {

    private static boolean flag(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    @Test
    public void loadsOnceAndSleeps() throws Exception {
        NativeUtil.load();
        NativeUtil.load();
        assertTrue(flag(Bootstrap.class, "prepared"));
        assertTrue(flag(NativeUtil.class, "loaded"));

        long start = System.nanoTime();
        NativeUtil.sleepMillis(60);
        assertTrue(System.nanoTime() - start >= 60_000_000L);
    }
}
