/*
 * Header bar that inflates a layout holding back, close and reload buttons and shows or hides them
 * based on a HeaderActions value. Callers attach click listeners through the setters and call
 * updateButtons whenever the actions change. setCloseButtonEnabled only takes effect on the next
 * updateButtons. Showing and hiding both run a 300 ms alpha fade and leave the button disabled;
 * the show path hands the button to ShowAnimationListener.
 */
package jp.solveren.android.sdk.ui.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.ui.HeaderActions;

public class SdkHeaderView extends FrameLayout {

    private final View backButton;
    private final View closeButton;
    private final View reloadButton;

    private boolean closeButtonEnabled = true;

    public SdkHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.niconico_sdk_prefix_common_header, this);
        backButton = findViewById(R.id.niconico_sdk_prefix_common_header_back_button);
        closeButton = findViewById(R.id.niconico_sdk_prefix_common_header_close_button);
        reloadButton = findViewById(R.id.niconico_sdk_prefix_common_header_reload_button);
    }

    public final void updateButtons(final HeaderActions actions, final boolean useDesigntDetailHeader) {
        // A null actions leaves all three buttons exactly as they are.
        if (actions == null) {
            return;
        }

        // With HOME_AS_UP, the detail header shows back and hides close. Otherwise back is hidden
        // and close is shown only when enabled; a disabled close button keeps whatever visibility
        // it had. Without HOME_AS_UP both buttons are hidden.
        final boolean homeAsUp = actions.hasOption(HeaderActions.HeaderOption.HOME_AS_UP);
        if (homeAsUp) {
            if (!useDesigntDetailHeader) {
                hideButton(backButton);
                if (closeButtonEnabled) {
                    showButton(closeButton);
                }
            } else {
                showButton(backButton);
                hideButton(closeButton);
            }
        } else {
            hideButton(backButton);
            hideButton(closeButton);
        }

        final boolean refresh = actions.hasOption(HeaderActions.HeaderOption.REFRESH);
        if (refresh) {
            showButton(reloadButton);
        } else {
            hideButton(reloadButton);
        }
    }

    public void setBackButtonListener(final OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setCloseButtonListener(final OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    public void setCloseButtonEnabled(final boolean enabled) {
        closeButtonEnabled = enabled;
    }

    public void setReloadButtonListener(final OnClickListener listener) {
        reloadButton.setOnClickListener(listener);
    }

    private void showButton(final View button) {
        button.setEnabled(false);
        button.setVisibility(VISIBLE);

        final Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300); // msec = 0.3 秒
        animation.setAnimationListener(new ShowAnimationListener(this, button));
        // Clearing first cancels any fade still attached, so the new fade-in replaces it. Unlike
        // hideButton there is no early return, so showing a visible button restarts its fade.
        button.clearAnimation();
        button.setAnimation(animation);
    }

    private static void hideButton(final View button) {
        if (button.getVisibility() == View.GONE) {
            // ボタンが既に消えているので何もしない。
            return;
        }
        button.setEnabled(false);
        button.setVisibility(View.GONE);

        final Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300); // msec = 0.3 秒
        animation.setAnimationListener(null);
        button.setAnimation(animation);
    }
}
