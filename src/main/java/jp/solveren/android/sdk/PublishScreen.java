/*
 * Builds the publishing screen once and wires it up, then shows it on demand. The constructor
 * inflates the layout, fills in the given title, description and tags, and sets up the camera/mic
 * selector. The camera is forbidden there when the SDK's features do not permit recording with it.
 * The start button reads the fields, the timeshift switch and the selector at the moment it is
 * clicked and hands them to sdk.goLive. show() attaches the view, then starts the camera or
 * reports a missing mic according to the selector.
 */
package jp.solveren.android.sdk;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import jp.solveren.android.sdk.domain.live.LiveSettings;
import jp.solveren.android.sdk.ui.SdkSwitch;
import jp.solveren.android.sdk.ui.livecreate.SdkElasticView;
import jp.solveren.android.sdk.ui.livecreate.SdkLiveCameraMicSelectorView;

/**
 * The publishing screen: the program's title and description (editable) and its tags (given), the
 * camera and mic to broadcast with, more settings that unfold, and the control that goes live.
 */
final class PublishScreen {

    private final NicoNico sdk;
    private final View view;
    private final SdkLiveCameraMicSelectorView cameraMicSelector;
    final SdkSwitch timeshiftSwitch;

    PublishScreen(final NicoNico sdk, String initialTitle, String initialDescription, final List<String> tags) {
        this.sdk = sdk;
        // Every findViewById below searches this inflated root.
        view = sdk.inflateScreen(R.layout.niconico_sdk_prefix_publish, R.id.niconico_sdk_prefix_publish_header);

        // Title and description are final locals so that the start listener reads their text as
        // edited at click time, not the initial values.
        final TextView title = (TextView) view.findViewById(R.id.niconico_sdk_prefix_publish_title);
        title.setText(initialTitle);
        final TextView description = (TextView) view.findViewById(R.id.niconico_sdk_prefix_publish_description);
        description.setText(initialDescription);
        ((TextView) view.findViewById(R.id.niconico_sdk_prefix_publish_tags)).setText(TextUtils.join("  ", tags));

        cameraMicSelector = (SdkLiveCameraMicSelectorView) view.findViewById(R.id.niconico_sdk_prefix_publish_camera_mic);
        cameraMicSelector.setup(sdk.activity, new LiveSettings(sdk.activity));
        // The camera is forbidden whenever the features do not permit a recording camera for
        // publishing.
        cameraMicSelector.setCameraUseForbidden(!sdk.features.getPermittedRecordingCameraForPublishing());

        final SdkElasticView settings = (SdkElasticView) view.findViewById(R.id.niconico_sdk_prefix_publish_settings);
        view.findViewById(R.id.niconico_sdk_prefix_publish_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click folds or unfolds the extra settings.
                settings.onToggle();
            }
        });
        timeshiftSwitch = (SdkSwitch) view.findViewById(R.id.niconico_sdk_prefix_publish_timeshift_switch);
        view.findViewById(R.id.niconico_sdk_prefix_publish_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags go out exactly as given; title and description are whatever the user typed.
                sdk.goLive(title.getText().toString(), description.getText().toString(), tags, timeshiftSwitch.isChecked(),
                        cameraMicSelector.isCameraOn(), cameraMicSelector.isMicOn());
            }
        });
    }

    /**
     * Shows the screen and starts the devices the user has on; a mic the device cannot record
     * with is reported as an error.
     */
    void show() {
        // The camera starts only if the selector has it on when the screen is shown.
        sdk.attachView(view);
        if (cameraMicSelector.isCameraOn()) {
            sdk.getCamera().start();
        }
        // A missing mic is only reported: the screen stays shown and the camera, if on, keeps
        // running.
        if (cameraMicSelector.isMicOn() && !sdk.getCamera().isAudioRecordingSupported()) {
            sdk.fireError(new DefaultNicoNicoError(NicoNicoError.Code.CAMERA_DEVICE_HAS_NO_MIC,
                    "the microphone cannot record on this device"));
        }
    }
}
