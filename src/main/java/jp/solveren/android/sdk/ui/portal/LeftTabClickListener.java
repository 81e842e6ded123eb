package jp.solveren.android.sdk.ui.portal;

import android.view.View;

/**
 * Tells the tab view's listener that the left tab was clicked.
 */
final class LeftTabClickListener implements View.OnClickListener {

	private final SdkPortalTabView tabView;

	LeftTabClickListener(SdkPortalTabView tabView) {
		this.tabView = tabView;
	}

	@Override
	public void onClick(View v) {
		// The listener may be unset; a click then does nothing.
		if (tabView.listener != null) {
			tabView.listener.onTabClick(TabPosition.LEFT);
		}
	}

}
