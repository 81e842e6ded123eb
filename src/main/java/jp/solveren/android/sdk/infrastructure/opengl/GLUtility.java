/*
 * Static helpers around OpenGL ES: reading and parsing the driver's version string, plus thin
 * wrappers that forward to native vertex-array and cropped texture-upload functions. getGlVersion
 * reads from the current GL context, so it must run on a thread that has one. Its result is shaped
 * to feed isMajorVersionAtLeast3.
 */
package jp.solveren.android.sdk.infrastructure.opengl;

import android.graphics.Bitmap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GLUtility {

    public static String getGlVersion() {
        String glVersion = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
        // Group 2 is the numeric part, so "OpenGL ES 3.2 extra" yields "3.2". A bare "2.0" also
        // matches because the prefix is optional, and text without a leading version gives null.
        final Pattern pattern = Pattern.compile("^(OpenGL ES )?(\\d+\\.\\d+(\\.\\d+)?)");
        final Matcher m = pattern.matcher(glVersion);
        if (m.find()) {
            return  m.group(2);
        }
        return null;
    }

    public static boolean isMajorVersionAtLeast3(String version) {
        if (version == null) {
            return false;
        }

        // "3.1" keeps "3" and returns true, while "2" without a dot is parsed whole. Non-digit
        // text makes parseInt throw NumberFormatException.
        String majorVersion = version;
        if (version.indexOf('.') >= 0) {
            majorVersion = version.substring(0, version.indexOf('.'));
        }

        final int majorVersionInt = Integer.parseInt(majorVersion, 10);
        if (majorVersionInt >= 3) {
            return true;
        }

        return false;
    }

    public static void bindVertexArray(int array) {
        native_bindVertexArrayOES(array);
    }

    public static void texSubImage2D(int xoffset, int yoffset, Bitmap bitmap, int x, int y, int width, int height) {
        // Fixes the target to GL_TEXTURE_2D and the mip level to 0, forwarding every other
        // argument unchanged.
        native_texSubImage2DCrop(android.opengl.GLES20.GL_TEXTURE_2D, 0, xoffset, yoffset, bitmap, x, y, width, height);
    }

    public static void genVertexArrays(int[] arrays) {
        native_genVertexArraysOES(arrays);
    }

    private native static void native_texSubImage2DCrop(int target, int level, int xoffset, int yoffset,
                                                        Bitmap bitmap, int x, int y, int width, int height);

    private native static void native_genVertexArraysOES(int[] arrays);

    private native static void native_bindVertexArrayOES(int array);
}
