package jp.solveren.android.sdk.infrastructure.opengl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GLUtilityTest {

    @Test
    public void majorVersionAtLeast3() {
        assertFalse(GLUtility.isMajorVersionAtLeast3(null));
        assertTrue(GLUtility.isMajorVersionAtLeast3("3.1"));
        assertFalse(GLUtility.isMajorVersionAtLeast3("2.0"));
        assertTrue(GLUtility.isMajorVersionAtLeast3("4"));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericVersionThrows() {
        GLUtility.isMajorVersionAtLeast3("ES");
    }
}
