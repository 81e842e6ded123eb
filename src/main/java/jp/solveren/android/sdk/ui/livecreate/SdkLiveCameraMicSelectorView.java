/*
 * Panel with camera and microphone toggle buttons that reflect the stored device requests, the
 * device's capabilities and runtime permissions. setup must run first: it installs the change
 * listeners, stores the activity and settings, and computes the checked states.
 * setCameraUseForbidden relies on those stored fields when it recomputes the states. isCameraOn
 * and isMicOn treat a device as on only while its button is both visible and checked.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.domain.live.LiveSettings;
import jp.solveren.android.sdk.domain.live.util.PermissionUtility;

public class SdkLiveCameraMicSelectorView extends FrameLayout {

    private final TextView titleView;
    final SdkToggleButton cameraButton;
    final SdkToggleButton micButton;
    private LiveSettings settings;
    private Activity activity;

    boolean cameraUseForbidden;

    public SdkLiveCameraMicSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.niconico_sdk_prefix_live_menu_camera_mic_selecter, this);
        this.titleView = (TextView) findViewById(R.id.niconico_sdk_prefix_live_menu_camera_mic_selecter_title);
        this.cameraButton = (SdkToggleButton) findViewById(R.id.niconico_sdk_prefix_live_menu_camera_mic_selecter_camera_button);
        this.micButton = (SdkToggleButton) findViewById(R.id.niconico_sdk_prefix_live_menu_camera_mic_selecter_mic_button);
    }

    private void updateCheckedStates() {

        if (this.settings.getDeviceInfo().hasCamera()) {
            this.cameraButton.setVisibility(VISIBLE);
            this.titleView.setText(R.string.niconico_sdk_prefix_livecreateview_camera_and_mic_setting);

            boolean isCameraRequest = this.settings.getPreferences().getDeviceRequest().isCameraRequested();
            // The camera needs all three conditions. For example, if it is requested and not
            // forbidden but the CAMERA permission is denied, it stays unchecked.
            boolean isCameraChecked = isCameraRequest && !cameraUseForbidden
                    && PermissionUtility.hasPermission(activity, permission.CAMERA);
            // SdkToggleButton.setChecked does not call the change listener, so recomputing the
            // states here never triggers the camera or mic listeners.
            this.cameraButton.setChecked(isCameraChecked);

        } else {
            this.cameraButton.setVisibility(GONE);
            this.cameraButton.setChecked(false);
            this.titleView.setText(R.string.niconico_sdk_prefix_livecreateview_mic_setting);
        }


        boolean isMicRequest = this.settings.getPreferences().getDeviceRequest().isMicRequested();
        // cameraUseForbidden does not affect the microphone; only the request and the RECORD_AUDIO
        // permission count.
        boolean isMicChecked = isMicRequest
                && PermissionUtility.hasPermission(this.activity, permission.RECORD_AUDIO);

        this.micButton.setChecked(isMicChecked);
    }

    public final void setup(Activity activity, LiveSettings settings) {
        // The listeners receive the activity and settings as arguments rather than reading the
        // fields assigned below.
        this.cameraButton.setOnCheckedChangeListener(new CameraCheckedChangeListener(this, settings, activity));
        this.micButton.setOnCheckedChangeListener(new MicCheckedChangeListener(this, activity, settings));

        this.activity = activity;
        this.settings = settings;

        updateCheckedStates();
    }

    public final boolean isCameraOn() {
        return cameraButton.getVisibility() == VISIBLE && cameraButton.isChecked();
    }

    public final boolean isMicOn() {
        return micButton.getVisibility() == VISIBLE && micButton.isChecked();
    }

    public void setCameraUseForbidden(boolean forbidden) {
        this.cameraUseForbidden = forbidden;
        this.updateCheckedStates();
    }
}
