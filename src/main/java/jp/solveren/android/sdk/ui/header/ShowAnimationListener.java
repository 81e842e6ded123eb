package jp.solveren.android.sdk.ui.header;

import android.view.View;
import android.view.animation.Animation;

/**
 * Enables a button of the header once its fade-in has ended.
 */
final class ShowAnimationListener implements Animation.AnimationListener {

    private final View button;

    // The header is handed in by SdkHeaderView; only the button is needed.
    ShowAnimationListener(final SdkHeaderView headerView, final View button) {
        this.button = button;
    }

    /**
     * Nothing is done when the animation starts or repeats.
     */
    @Override
    public void onAnimationStart(final Animation animation) {
    }

    /**
     * The button is enabled only once the fade-in has ended.
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        button.setEnabled(true);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
