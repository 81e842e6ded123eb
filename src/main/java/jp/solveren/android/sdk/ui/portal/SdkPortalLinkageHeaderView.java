/*
 * Wraps its children and, once a linkage header has been handed over, records the raw screen Y of
 * each down and move touch and reports those events as consumed.
 */
package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SdkPortalLinkageHeaderView extends FrameLayout {

	private LinearLayout linkageHeader;
	private LinearLayout.LayoutParams headerLayoutParams;
	private int headerHeight;

	private float touchRawY;

	public SdkPortalLinkageHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see the event first, so their own handling is unchanged; only the returned flag
		// can differ.
		boolean handled = super.dispatchTouchEvent(ev);
		if (linkageHeader == null) {
			return handled;
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				touchRawY = ev.getRawY();
				break;

			default:
				return handled;
		}

		return true;
	}

	public void setLinkageHeader(LinearLayout view) {
		this.linkageHeader = view;
		headerLayoutParams = (LinearLayout.LayoutParams) this.linkageHeader.getLayoutParams();
		headerHeight = this.linkageHeader.getHeight();
	}

}
