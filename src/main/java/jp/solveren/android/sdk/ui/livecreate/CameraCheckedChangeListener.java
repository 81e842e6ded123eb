package jp.solveren.android.sdk.ui.livecreate;

import android.Manifest.permission;
import android.app.Activity;

import jp.solveren.android.sdk.domain.live.LiveSettings;
import jp.solveren.android.sdk.domain.live.util.PermissionUtility;

/**
 * Stores a change of the camera button as the new camera request, keeping the mic request, and
 * asks for the CAMERA permission when the camera is turned on without it.
 */
final class CameraCheckedChangeListener implements SdkToggleButton.CheckedChangeListener {

    private final LiveSettings settings;
    private final Activity activity;

    // The selector view is handed in by SdkLiveCameraMicSelectorView; the settings and activity
    // are what is needed.
    CameraCheckedChangeListener(final SdkLiveCameraMicSelectorView view, final LiveSettings settings,
            final Activity activity) {
        this.settings = settings;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(final SdkToggleButton view, final boolean isChecked) {
        final LiveSettings.Preferences preferences = settings.getPreferences();
        // DeviceRequest is replaced as a whole, and the mic flag is copied from the stored one so
        // only the camera choice changes.
        preferences.setDeviceRequest(new LiveSettings.DeviceRequest(isChecked,
                preferences.getDeviceRequest().isMicRequested()));

        // Turning the camera off asks for nothing. The camera request is stored before the
        // permission is asked, and this listener keeps it either way.
        if (isChecked) {
            PermissionUtility.requestPermission(activity, permission.CAMERA);
        }
    }
}
