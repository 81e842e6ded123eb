/*
 * Shows a horizontal row of dot images for a paged walkthrough. setCount rebuilds the row, and
 * setSelectedIndex must follow before the dots show any image; it marks one dot active and the
 * rest inactive.
 */
package jp.solveren.android.sdk.ui.walkthrough;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.solveren.android.sdk.R;

public class SdkWalkThroughPagerIndicator extends LinearLayout {

	private List<ImageView> indicatorViews;

	public SdkWalkThroughPagerIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SdkWalkThroughPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(HORIZONTAL);
		indicatorViews = new ArrayList<ImageView>();
	}

	private int getDotSize() {
		final float density = getContext().getResources().getDisplayMetrics().density;
		// Five density-independent pixels rounded to the nearest pixel, e.g. density 2.0 gives
		// 10.5, cast to 10 px.
		return (int) (density * 5f + 0.5f);
	}

	public final void setCount(int count) {
		// clean up views.
		removeAllViews();
		// The list mirrors the children so setSelectedIndex can index them; a count of zero or
		// less leaves both empty.
		indicatorViews.clear();

		// create indicators.
		for (int i = 0; i < count; i++) {

			// create and setup image view.
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// layout params.
			int size = getDotSize();
			int margin = getDotSize();

			// set
			LinearLayout.LayoutParams params = new LayoutParams(size, size);
			params.setMargins(margin, 0, margin, 0);

			indicatorViews.add(imageView);
			addView(imageView, params);
		}
	}

	public final void setSelectedIndex(int index) {

		for (int i = 0; i < indicatorViews.size(); i++) {
			// An index outside the list marks every dot inactive.
			if (i == index) {
				indicatorViews.get(i).setImageResource(
						R.drawable.niconico_sdk_prefix_walkthroughview_indicator_active);
			} else {
				indicatorViews.get(i).setImageResource(
						R.drawable.niconico_sdk_prefix_walkthroughview_indicator_deactive);
			}
		}

	}

}
