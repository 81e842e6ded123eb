/*
 * Switches between its two child views, using a backward animation when returning to the first and
 * a forward one when moving to the second. Each show call acts only when its target is the child
 * not currently displayed. It then resets the target if it is a ResettableView, tells the
 * listener, and flips. The child slots can be replaced with set1stView and set2ndView.
 */
package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

import jp.solveren.android.sdk.ui.ViewAnimations;

public class SdkPortalSdkViewSwitcher extends ViewSwitcher {

	/**
	 * 再起動してはいけないが、画面遷移があった際にリセットが必要なView
	 * 
	 *
	 */
	public interface ResettableView {
		/**
		 * Called on the target view just before it is switched in, before the listener is told.
		 */
		void reset();
	}

	public interface ViewChangeListener {
		void onFirstViewShown();

		void onSecondViewShown();
	}

	private ViewChangeListener changeListener;

	public SdkPortalSdkViewSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final boolean showFirstView() {
		final View first = get1stView();
		// getNextView is the child not on screen, so this is false when the first view is already
		// showing, and nothing happens.
		if (first == getNextView()) {
			if (first instanceof ResettableView) {
				((ResettableView) first).reset();
			}

			if (changeListener != null) {
				changeListener.onFirstViewShown();
			}

			setInAnimation(ViewAnimations.Transition.backInAnimation());
			setOutAnimation(ViewAnimations.Transition.backOutAnimation());

			showNext();
			return true;
		} else {
			return false;
		}
	}

	public final boolean showSecondView() {
		final View second = get2ndView();
		if (second == getNextView()) {
			if (second instanceof ResettableView) {
				((ResettableView) second).reset();
			}

			if (changeListener != null) {
				changeListener.onSecondViewShown();
			}

			setInAnimation(ViewAnimations.Transition.forwardInAnimation());
			setOutAnimation(ViewAnimations.Transition.forwardOutAnimation());

			showNext();
			return true;
		} else {
			return false;
		}
	}

	public final void toggleView() {
		// If the first view is hidden it is shown; otherwise the second one is.
		if (getNextView() == get1stView()) {
			showFirstView();
		} else {
			showSecondView();
		}
	}

	public View get1stView() {
		if (getChildCount() > 0) {
			return getChildAt(0);
		} else {
			return null;
		}
	}

	public View get2ndView() {
		if (getChildCount() > 1) {
			return getChildAt(1);
		} else {
			return null;
		}
	}

	public void set1stView(View view) {
		if (getChildAt(0) != null) {
			removeViewAt(0);
		}
		addView(view, 0);
	}

	public void set2ndView(View view) {
		if (getChildAt(1) != null) {
			removeViewAt(1);
		}
		addView(view, 1);
	}

	public void setOnChangeViewListener(ViewChangeListener listener) {
		changeListener = listener;
	}

}
