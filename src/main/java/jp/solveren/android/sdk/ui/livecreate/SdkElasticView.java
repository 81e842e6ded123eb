/*
 * Linear layout that expands and collapses with a 200 ms height animation each time onToggle is
 * called. The expanded flag flips when the animation starts, and toggles that arrive while an
 * animation is still running are ignored. ExpandAnimation, CollapseAnimation and their listeners
 * receive this view. onExpanded and onCollapsed fix the final height or visibility and then
 * forward to the optional ElasticViewListener.
 */
package jp.solveren.android.sdk.ui.livecreate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class SdkElasticView extends LinearLayout {

    private boolean expanded;
    ElasticViewListener listener;

    public SdkElasticView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void onToggle() {
        if (this.getAnimation() == null || this.getAnimation().hasEnded()) {
            if (this.expanded) {
                this.expanded = false;

                final int initialHeight = this.getMeasuredHeight();
                Animation animation = new CollapseAnimation(this, initialHeight);
                animation.setAnimationListener(new CollapseListener(this));
                animation.setDuration(200L);
                this.startAnimation(animation);
            } else {
                this.expanded = true;

                final int targetHeight;
                // 展開後の高さを measure で算出する。
                final View parent = (View) this.getParent();
                // Measures at the parent's inner width with unbounded height to get the natural
                // height. For example, a 1080 px parent with 24 px padding on each side gives a
                // width of 1032 EXACTLY. The parent must be a View that has already been laid out.
                this.measure(MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                targetHeight = this.getMeasuredHeight();

                // 高さを1にしてから表示する。
                this.getLayoutParams().height = 1;
                this.setVisibility(VISIBLE);

                Animation animation = new ExpandAnimation(this, targetHeight);
                animation.setAnimationListener(new ExpandListener(this));
                animation.setDuration(200);
                this.startAnimation(animation);
            }
        }
    }

    public final void onExpanded() {
        this.expanded = true;
        // Turns the height measured in onToggle into a fixed layout height; requestLayout applies
        // the changed LayoutParams.
        getLayoutParams().height = getMeasuredHeight();
        requestLayout();
        setVisibility(VISIBLE);

        if (listener != null) {
            listener.onExpanded();
        }

    }

    public final void onCollapsed() {
        this.expanded = false;
        setVisibility(View.GONE);

        if (listener != null) {
            listener.onCollapsed();
        }
    }

    public void setOnElasticViewListener(final ElasticViewListener listener) {
        this.listener = listener;
    }

    public interface ElasticViewListener {
        void onToggle();

        void onExpanded();

        void onCollapsed();
    }
}
