/*
 * Collects what a broadcast can use and what the user asked for. The constructor checks once
 * whether the device has any camera, and opens the private preferences file shared by every
 * instance. DeviceInfo holds that fixed answer. Preferences reads and writes the camera and mic
 * choices as one DeviceRequest, an immutable pair, and both choices default to requested.
 */
package jp.solveren.android.sdk.domain.live;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Settings of a live broadcast: what the device has, and what the user asked to use, kept in the
 * SDK's preferences.
 */
public class LiveSettings {

    /**
     * Every LiveSettings opens this same file, so all of them see the same saved choices.
     */
    private static final String PREFERENCES_NAME = "live_settings";

    private final DeviceInfo deviceInfo;
    private final Preferences preferences;

    public LiveSettings(final Context context) {
        // FEATURE_CAMERA_ANY counts a camera facing either way; it is checked once, here.
        this.deviceInfo = new DeviceInfo(
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
        this.preferences = new Preferences(
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public static final class DeviceInfo {
        private final boolean camera;

        DeviceInfo(final boolean camera) {
            this.camera = camera;
        }

        public boolean hasCamera() {
            return camera;
        }
    }

    public static final class Preferences {
        /**
         * These keys are what is stored on disk; renaming them would drop the choices already
         * saved.
         */
        private static final String KEY_CAMERA_REQUESTED = "camera_requested";
        private static final String KEY_MIC_REQUESTED = "mic_requested";

        private final SharedPreferences preferences;

        Preferences(final SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * Until the user changes it, both the camera and the mic are requested.
         */
        public DeviceRequest getDeviceRequest() {
            return new DeviceRequest(preferences.getBoolean(KEY_CAMERA_REQUESTED, true),
                    preferences.getBoolean(KEY_MIC_REQUESTED, true));
        }

        public void setDeviceRequest(final DeviceRequest request) {
            // Both choices go in one edit, so they are saved together; apply updates memory at
            // once and writes to disk in the background.
            preferences.edit()
                    .putBoolean(KEY_CAMERA_REQUESTED, request.isCameraRequested())
                    .putBoolean(KEY_MIC_REQUESTED, request.isMicRequested())
                    .apply();
        }
    }

    /**
     * To change a choice, build a new request and pass it to setDeviceRequest.
     */
    public static final class DeviceRequest {
        private final boolean cameraRequested;
        private final boolean micRequested;

        public DeviceRequest(final boolean cameraRequested, final boolean micRequested) {
            this.cameraRequested = cameraRequested;
            this.micRequested = micRequested;
        }

        public boolean isCameraRequested() {
            return cameraRequested;
        }

        public boolean isMicRequested() {
            return micRequested;
        }
    }
}
