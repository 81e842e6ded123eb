/*
 * Picks the page-indicator drawable for an index: an active page shows one of three distinct
 * images, while every inactive page shares one image.
 */
package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;

import jp.solveren.android.sdk.R;
import jp.solveren.android.sdk.ui.ViewPagerIndicator;

public class SdkPortalProgramsViewPagerIndicator extends ViewPagerIndicator {

	public SdkPortalProgramsViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final int getIndicatorResource(int index, boolean active) {
		if (active) {
			switch (index) {
				case 1:
					// ranking
					return R.drawable.niconico_sdk_prefix_portal_indicator_ranking_active;

				case 2:
					// new arrivals
					return R.drawable.niconico_sdk_prefix_portal_indicator_newarrivals_active;

				// Index 0 and any index other than 1 or 2 land here and show the top image.
				default:
					// top
					return R.drawable.niconico_sdk_prefix_portal_indicator_top_active;
			}
		} else {
			return R.drawable.niconico_sdk_prefix_portal_indicator_inactive;
		}
	}

}
