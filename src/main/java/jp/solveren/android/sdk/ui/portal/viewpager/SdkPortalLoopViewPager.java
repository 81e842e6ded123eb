/*
 * A ViewPager whose public positions are shifted by one against the adapter, which holds an extra
 * page at each end. setCurrentItem adds one, getCurrentItem maps back through toLogicalPosition,
 * and setAdapter opens on logical page 0. The constructor registers its own page-change listener
 * with the base class, while setOnPageChangeListener only stores the caller's listener in a field.
 */
package jp.solveren.android.sdk.ui.portal.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public class SdkPortalLoopViewPager extends ViewPager {

	ViewPager.OnPageChangeListener pageChangeListener;

	int lastPosition = -1;

	public SdkPortalLoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		super.setOnPageChangeListener(new LoopPageChangeListener(this));
	}

	@Override
	public final void setCurrentItem(int position, boolean isSmoothScroll) {
		super.setCurrentItem(position + 1, isSmoothScroll);
	}

	@Override
	public int getCurrentItem() {
		return toLogicalPosition(super.getCurrentItem());
	}

	public int getRealCurrentItem() {
		return super.getCurrentItem();
	}

	// The adapter has an extra page at each end; maps an adapter position to the logical one.
	int toLogicalPosition(int position) {
		if (position == 0) {
			// With 5 adapter pages (3 real), position 0 maps to 2, position 4 maps to 0 and
			// position 2 maps to 1.
			return getAdapter().getCount() - 3;
		} else if (position == getAdapter().getCount() - 1) {
			return 0;
		} else {
			return position - 1;
		}
	}

	// Jumps to an adapter position without offset and without smooth scrolling.
	void setRealCurrentItem(int position) {
		super.setCurrentItem(position, false);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);

		setCurrentItem(0);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item + 1);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageChangeListener = listener;
	}

}
