/*
 * Shows two tab buttons from an inflated layout and gives each a click listener that holds this
 * view. The selected tab is tracked through the buttons' own selected flags. The listener passed
 * to setOnTabClickListener is kept in a package-visible field.
 */
package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import jp.solveren.android.sdk.R;

public class SdkPortalTabView extends FrameLayout {

	public interface OnTabClickListener {
		public void onTabClick(int tab);
	}

	OnTabClickListener listener;

	private SdkPortalTabButtonView leftTab;
	private SdkPortalTabButtonView rightTab;

	public SdkPortalTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.niconico_sdk_prefix_portal_tabview, this);

		leftTab = (SdkPortalTabButtonView) findViewById(R.id.niconico_sdk_prefix_portal_tabview_l);
		leftTab.setOnClickListener(new LeftTabClickListener(this));
		rightTab = (SdkPortalTabButtonView) findViewById(R.id.niconico_sdk_prefix_portal_tabview_r);
		rightTab.setOnClickListener(new RightTabClickListener(this));
	}

	public final void setTitles(int leftStringRes, int rightStringRes) {
		leftTab.setTitle(leftStringRes);
		rightTab.setTitle(rightStringRes);
	}

	public int getSelectedTab() {
		// Any state other than the left tab being selected, including neither being selected,
		// reports RIGHT.
		if (leftTab.isSelected()) {
			return TabPosition.LEFT;
		} else {
			return TabPosition.RIGHT;
		}
	}

	public void setOnTabClickListener(OnTabClickListener tabClickListener) {
		listener = tabClickListener;
	}

	public void setSelectedTab(int tab) {
		// A target that is already selected returns early; otherwise both flags are set, so a
		// value matching neither position clears both.
		if ((tab == TabPosition.LEFT && leftTab.isSelected()) || (tab == TabPosition.RIGHT && rightTab.isSelected())) {
			return;
		}

		leftTab.setSelected(tab == TabPosition.LEFT);
		rightTab.setSelected(tab == TabPosition.RIGHT);
	}

}
