package jp.solveren.android.sdk.ui.livecreate;

import android.Manifest.permission;
import android.app.Activity;

import jp.solveren.android.sdk.domain.live.LiveSettings;
import jp.solveren.android.sdk.domain.live.util.PermissionUtility;

/**
 * Stores a change of the mic button as the new mic request, keeping the camera request, and asks
 * for the RECORD_AUDIO permission when the mic is turned on without it.
 */
final class MicCheckedChangeListener implements SdkToggleButton.CheckedChangeListener {

    private final Activity activity;
    private final LiveSettings settings;

    // The selector view is handed in by SdkLiveCameraMicSelectorView; the activity and settings
    // are what is needed.
    MicCheckedChangeListener(final SdkLiveCameraMicSelectorView view, final Activity activity,
            final LiveSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void onCheckedChanged(final SdkToggleButton view, final boolean isChecked) {
        // The camera flag is copied from the current request, so toggling the mic never changes
        // the camera request.
        final LiveSettings.Preferences preferences = settings.getPreferences();
        preferences.setDeviceRequest(new LiveSettings.DeviceRequest(
                preferences.getDeviceRequest().isCameraRequested(), isChecked));

        // requestPermission is called on every switch to on; switching off only stores the new
        // request and asks for nothing.
        if (isChecked) {
            PermissionUtility.requestPermission(activity, permission.RECORD_AUDIO);
        }
    }
}
