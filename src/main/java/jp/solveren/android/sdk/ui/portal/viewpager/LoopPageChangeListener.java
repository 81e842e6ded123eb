package jp.solveren.android.sdk.ui.portal.viewpager;

import android.support.v4.view.ViewPager;

/**
 * The pager's own listener: hands logical positions to the outside listener, telling a page once
 * even when it is reached through its copy, and once a scroll has settled on a copy at either end,
 * jumps to the page it copies.
 */
final class LoopPageChangeListener implements ViewPager.OnPageChangeListener {

	private final SdkPortalLoopViewPager pager;

	LoopPageChangeListener(SdkPortalLoopViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pager.pageChangeListener != null) {
			pager.pageChangeListener.onPageScrolled(pager.toLogicalPosition(position), positionOffset,
					positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		final int logicalPosition = pager.toLogicalPosition(position);
		// lastPosition changes only when the logical position changes, so selecting the same page
		// again is not reported.
		if (logicalPosition == pager.lastPosition) {
			return;
		}
		pager.lastPosition = logicalPosition;

		if (pager.pageChangeListener != null) {
			pager.pageChangeListener.onPageSelected(logicalPosition);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The jump waits for the idle state, so a scroll in progress is not cut off. With count 5,
		// item 0 jumps to 3 and item 4 jumps to 1.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			final int count = pager.getAdapter().getCount();
			final int position = pager.getRealCurrentItem();
			if (position == 0) {
				pager.setRealCurrentItem(count - 2);
			} else if (position == count - 1) {
				pager.setRealCurrentItem(1);
			}
		}

		// The outside listener hears the state only after any jump has been made.
		if (pager.pageChangeListener != null) {
			pager.pageChangeListener.onPageScrollStateChanged(state);
		}
	}

}
