package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab of SdkPortalTabView; its background tells the selected tab apart.
 */
public class SdkPortalTabButtonView extends TextView {

	public SdkPortalTabButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes a string resource id, not text; it is final, so subclasses cannot change it.
	 */
	public final void setTitle(int stringRes) {
		setText(stringRes);
	}

}
