/*
 * Builds an SdkHeaderView in a Robolectric AppActivity and checks updateButtons, which decides
 * which of the back, close and reload buttons show from the HeaderActions and a boolean flag. With
 * the flag false, close shows and back stays hidden even with HOME_AS_UP; with it true, back shows
 * and close hides. REFRESH controls reload. A shown button stays disabled until its fade-in
 * finishes on the main looper, and click listeners fire only after that.
 */
package jp.solveren.android.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.ui.HeaderActions.HeaderOption;
import jp.solveren.android.sdk.ui.header.SdkHeaderView;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkHeaderViewTest {

    @Test
    public void updateButtonsShowsFadesInAndHidesByOptions() {
        // setup drives the activity to resumed, so the header is attached to a live window.
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SdkHeaderView header = new SdkHeaderView(activity, null);
        activity.setContentView(header);
        View back = header.findViewById(R.id.niconico_sdk_prefix_common_header_back_button);
        View close = header.findViewById(R.id.niconico_sdk_prefix_common_header_close_button);
        View reload = header.findViewById(R.id.niconico_sdk_prefix_common_header_reload_button);
        List<String> clicks = new ArrayList<>();
        header.setBackButtonListener(v -> clicks.add("back"));
        header.setCloseButtonListener(v -> clicks.add("close"));
        header.setReloadButtonListener(v -> clicks.add("reload"));

        // HOME_AS_UP with the flag false still hides back; REFRESH shows reload.
        header.updateButtons(new HeaderActions(HeaderOption.HOME_AS_UP, HeaderOption.REFRESH), false);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Shown, but disabled while the fade-in runs.
        assertFalse(close.isEnabled());
        // Advancing the main looper by 500 ms finishes the fade and enables the buttons.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(close.isEnabled());
        assertTrue(reload.isEnabled());
        close.performClick();
        reload.performClick();

        // The flag true shows back and hides close, and without REFRESH, reload hides.
        header.updateButtons(new HeaderActions(HeaderOption.HOME_AS_UP), true);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(back.isEnabled());
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        back.performClick();
        // Each listener fired once, in the order clicked.
        assertEquals(List.of("close", "reload", "back"), clicks);

        // A disabled close button is not shown.
        header.setCloseButtonEnabled(false);
        header.updateButtons(new HeaderActions(HeaderOption.HOME_AS_UP), false);
        // With the flag false, back is hidden as before, and the disabled close no longer shows
        // either.
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
    }
}
