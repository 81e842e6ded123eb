/*
 * Collapses the view by writing a new layout height on each animation frame and requesting layout,
 * so the parent re-measures instead of scaling the drawn view.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shrinks the view's layout height from its initial height to 0.
 */
final class CollapseAnimation extends Animation {

    private final View view;
    private final int initialHeight;

    CollapseAnimation(final View view, final int initialHeight) {
        this.view = view;
        this.initialHeight = initialHeight;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        // The height is the initial value minus the truncated share already done. With 200 at time
        // 0.25 it is 200 - 50 = 150, and at time 1 it is exactly 0.
        view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
