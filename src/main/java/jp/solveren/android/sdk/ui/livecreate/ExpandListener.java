/*
 * Bridges the animation framework to SdkElasticView for the expansion, ignoring the start and
 * repeat events.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.view.animation.Animation;

/**
 * Hands the end of the expand animation to the elastic view.
 */
final class ExpandListener implements Animation.AnimationListener {

    private final SdkElasticView view;

    ExpandListener(final SdkElasticView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Runs after the final frame, when the height has reached its target.
        view.onExpanded();
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
