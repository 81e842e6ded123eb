/*
 * Bridges the animation framework to SdkElasticView for the collapse, ignoring the start and
 * repeat events.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.view.animation.Animation;

/**
 * Hands the end of the collapse animation to the elastic view.
 */
final class CollapseListener implements Animation.AnimationListener {

    private final SdkElasticView view;

    CollapseListener(final SdkElasticView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Fires after the last frame, so onCollapsed runs once the height has been set to its
        // final value.
        view.onCollapsed();
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
