/*
 * Robolectric tests for three live-creation widgets, each built with the AppActivity that
 * startHost creates before every test. The elastic view test lays the view out under a vertical
 * LinearLayout and drives its toggles by advancing the main looper's clock until the animations
 * finish. The toggle button test builds the button from a synthetic attribute set and checks which
 * of its two image children is shown. The camera/mic selector test changes granted permissions and
 * the camera feature through Robolectric shadows between calls to setup, then reads the stored
 * device request back through a fresh LiveSettings.
 */
package jp.solveren.android.sdk.ui.livecreate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.domain.live.LiveSettings;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveCreateWidgetsTest {

    /**
     * Host activity, rebuilt before each test; the widgets use it as their context, and the
     * selector also requests permissions through it.
     */
    private Activity activity;

    @Before
    public void startHost() {
        // setup() runs the activity through create, start and resume, so a later setContentView
        // attaches views to a live window where layout can happen.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void elasticViewExpandsAndCollapsesIgnoringTogglesWhileAnimating() {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        SdkElasticView elastic = new SdkElasticView(activity, null);
        ImageView content = new ImageView(activity);
        // With adjustViewBounds the image keeps the bitmap's 2:1 shape, so its height at full
        // width is half the screen width, the value checked after expansion.
        content.setAdjustViewBounds(true);
        content.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)); // half as tall as wide
        elastic.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The view starts hidden, so the first toggle is an expansion.
        elastic.setVisibility(View.GONE);
        screen.addView(elastic, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(screen);
        // Runs the pending layout pass so the screen has a width before any toggle, since the
        // expanded height is checked against it.
        ShadowLooper.idleMainLooper();
        List<String> events = new ArrayList<>();
        elastic.setOnElasticViewListener(new SdkElasticView.ElasticViewListener() {
            public void onToggle() {
            }

            public void onExpanded() {
                events.add("expanded");
            }

            public void onCollapsed() {
                events.add("collapsed");
            }
        });

        // The first toggle makes the view visible at once, before its animation has run.
        elastic.onToggle();
        assertEquals(View.VISIBLE, elastic.getVisibility());
        elastic.onToggle(); // ignored: the expansion is running
        // Advancing the looper clock by 500 ms lets the expansion finish; a list holding only
        // "expanded" shows the second toggle started no collapse.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of("expanded"), events);
        assertEquals(View.VISIBLE, elastic.getVisibility());
        // Worked example: on a screen 320 px wide, the 100x50 bitmap scaled to full width is 160
        // px tall, and the layout height ends as that fixed pixel value rather than WRAP_CONTENT.
        assertEquals(screen.getWidth() / 2, elastic.getLayoutParams().height);
        // The fixed height must also equal the measured height, so the animation ended on the
        // content's real size.
        assertEquals(elastic.getMeasuredHeight(), elastic.getLayoutParams().height);

        // A toggle after the expansion has finished collapses the view; once that animation ends,
        // onCollapsed has fired and the view is GONE again.
        elastic.onToggle();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of("expanded", "collapsed"), events);
        assertEquals(View.GONE, elastic.getVisibility());
    }

    @Test
    public void toggleButtonReadsStyleableAndFlipsOnClick() {
        // Attributes are passed as resource references the way a layout would supply them;
        // checked="true" makes the button start on.
        SdkToggleButton toggle = new SdkToggleButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checked, "true")
                .addAttribute(R.attr.on, "@drawable/niconico_sdk_prefix_live_menu_camera_on")
                .addAttribute(R.attr.off, "@drawable/niconico_sdk_prefix_live_menu_camera_off")
                .build());
        // The button is expected to hold the on image as child 0 and the off image as child 1.
        ImageView on = (ImageView) toggle.getChildAt(0);
        ImageView off = (ImageView) toggle.getChildAt(1);
        assertEquals(R.drawable.niconico_sdk_prefix_live_menu_camera_on, image(on));
        assertEquals(R.drawable.niconico_sdk_prefix_live_menu_camera_off, image(off));
        assertTrue(toggle.isChecked());
        // While checked, only the on image is visible.
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(View.GONE, off.getVisibility());

        List<String> events = new ArrayList<>();
        // Both listeners write to one list so the order in which they fire can be checked.
        toggle.setOnCheckedChangeListener((view, isChecked) -> events.add("checked " + isChecked));
        toggle.setOnClickListener(v -> events.add("click"));
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, on.getVisibility());
        assertEquals(View.VISIBLE, off.getVisibility());
        // A click flips the state, then calls the checked-change listener before the click
        // listener.
        assertEquals(List.of("checked false", "click"), events);
    }

    @Test
    public void cameraMicSelectorFollowsRequestPermissionAndDevice() {
        // With a camera present and CAMERA granted, setup can turn the camera on; RECORD_AUDIO
        // stays ungranted for now.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(activity.getApplication()).grantPermissions(permission.CAMERA);
        SdkLiveCameraMicSelectorView selector = new SdkLiveCameraMicSelectorView(activity, null);
        // The title text depends on which buttons are shown and is checked after each setup.
        TextView title = selector.findViewById(R.id.niconico_sdk_prefix_live_menu_camera_mic_selecter_title);

        // setup combines the device request stored in LiveSettings with the current permissions
        // and camera feature.
        selector.setup(activity, new LiveSettings(activity));
        assertTrue(selector.isCameraOn());
        assertFalse(selector.isMicOn()); // requested, but RECORD_AUDIO is not granted
        assertEquals(activity.getString(R.string.niconico_sdk_prefix_livecreateview_camera_and_mic_setting),
                title.getText().toString());
        // Forbidding camera use forces the camera off even though permission and request still
        // allow it.
        selector.setCameraUseForbidden(true);
        assertFalse(selector.isCameraOn());
        selector.setCameraUseForbidden(false);

        // A change is stored as the new request; turning the mic on asks for its permission.
        selector.cameraButton.performClick();
        // Turning the mic on without RECORD_AUDIO makes the selector request that permission from
        // the activity, which the activity shadow records.
        selector.micButton.performClick();
        assertEquals(permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A new LiveSettings reads the request back from preferences, showing the clicks were
        // stored and not only held by the selector: camera clicked off, mic clicked on.
        LiveSettings.DeviceRequest request = new LiveSettings(activity).getPreferences().getDeviceRequest();
        assertFalse(request.isCameraRequested());
        assertTrue(request.isMicRequested());

        // The mic permission is now granted and the device reports no camera, and setup runs
        // again.
        shadowOf(activity.getApplication()).grantPermissions(permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        selector.setup(activity, new LiveSettings(activity));
        // Without a camera feature the camera button is hidden and the title switches to the
        // mic-only string, while the stored mic request plus the new grant turn the mic on.
        assertEquals(View.GONE, selector.cameraButton.getVisibility());
        assertFalse(selector.isCameraOn());
        assertTrue(selector.isMicOn());
        assertEquals(activity.getString(R.string.niconico_sdk_prefix_livecreateview_mic_setting),
                title.getText().toString());
    }

    /**
     * Returns the drawable resource id the image was created from, read through Robolectric's
     * drawable shadow, so images can be compared by resource id.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
