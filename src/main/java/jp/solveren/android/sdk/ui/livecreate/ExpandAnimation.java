/*
 * Expands the view by writing a new layout height on each frame and requesting layout after each
 * change, so the parent re-measures.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows the view's layout height from 1 to the target height.
 */
final class ExpandAnimation extends Animation {

    private final View view;
    private final int targetHeight;

    ExpandAnimation(final View view, final int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // The height is the truncated share of the target and never below 1. Target 200 at time
        // 0.002 gives 0, which is raised to 1, and at time 1 it is 200.
        view.getLayoutParams().height = Math.max(1, (int) (targetHeight * interpolatedTime));
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
