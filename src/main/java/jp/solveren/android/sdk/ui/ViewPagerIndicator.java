package jp.solveren.android.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of indicator images, one per page; subclasses give each one's image, active or not.
 */
public abstract class ViewPagerIndicator extends LinearLayout {

    private final List<ImageView> indicatorViews = new ArrayList<ImageView>();

    public ViewPagerIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param index  the indicator's index, from 0
     * @param active whether its page is the current one
     */
    public abstract int getIndicatorResource(int index, boolean active);

    /**
     * Rebuilds the row from scratch with every indicator inactive, so call setSelectedIndex
     * afterwards. A count of 0 or less leaves the row empty.
     */
    public final void setCount(final int count) {
        removeAllViews();
        indicatorViews.clear();

        for (int i = 0; i < count; i++) {
            final ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(getIndicatorResource(i, false));
            indicatorViews.add(imageView);
            addView(imageView);
        }
    }

    /**
     * An index outside 0 to count - 1 leaves every indicator inactive.
     */
    public final void setSelectedIndex(final int index) {
        for (int i = 0; i < indicatorViews.size(); i++) {
            indicatorViews.get(i).setImageResource(getIndicatorResource(i, i == index));
        }
    }
}
