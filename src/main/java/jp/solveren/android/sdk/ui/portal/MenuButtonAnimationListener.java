package jp.solveren.android.sdk.ui.portal;

import android.view.animation.Animation;

/**
 * Lets the menu button take clicks again once its animation has ended.
 */
final class MenuButtonAnimationListener implements Animation.AnimationListener {

	private final SdkPortalMenuButtonView view;

	MenuButtonAnimationListener(SdkPortalMenuButtonView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Only the end makes the button clickable again, so a button made unclickable before the
	 * animation stays so until it ends.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setClickable(true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
