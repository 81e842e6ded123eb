/*
 * Draws a three-line menu button and animates it between two states. The constructor inflates the
 * lines and stores the starting vertical translation that the layout gives the top and bottom
 * lines. setStatus builds one animation per line: the outer lines move back by that translation
 * while turning 45 degrees in opposite directions, and the middle line fades. A listener is tied
 * to the top line's animation, and the view stays non-clickable while they run.
 */
package jp.solveren.android.sdk.ui.portal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import jp.solveren.android.sdk.R;

public class SdkPortalMenuButtonView extends FrameLayout {

	/**
	 * Holds a MenuStatus value; it starts as CLOSED, so a first call with CLOSED does nothing.
	 */
	private int status;

	private final View topLine;
	private final View centerLine;
	private final View bottomLine;

	/**
	 * Read once from the inflated layout; the animations move by the negative of these, e.g. a top
	 * offset of -10 px gives a 10 px downward move when opening.
	 */
	private final float topLineOffset;
	private final float bottomLineOffset;

	public SdkPortalMenuButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		status = MenuStatus.CLOSED;

		inflate(context, R.layout.niconico_sdk_prefix_portal_menu_button, this);

		topLine = findViewById(R.id.niconico_sdk_prefix_portal_menu_button_line_top);
		centerLine = findViewById(R.id.niconico_sdk_prefix_portal_menu_button_line_center);
		bottomLine = findViewById(R.id.niconico_sdk_prefix_portal_menu_button_line_bottom);

		topLineOffset = topLine.getTranslationY();
		bottomLineOffset = bottomLine.getTranslationY();
	}

	public static final class MenuStatus {
		public static final int CLOSED = 1;
		public static final int OPEN = CLOSED + 1;
	}

	public void setStatus(int status) {

		// Repeated calls with the current status start no animation.
		if (this.status == status) {
			return;
		}
		this.status = status;

		AnimationSet topAnimation = new AnimationSet(true);
		{
			topAnimation.setDuration(300);
			// fillAfter keeps each line in its end pose, since a view animation does not change
			// the view's real properties.
			topAnimation.setFillAfter(true);

			// The pivot is the middle of the line as measured now, so the line turns about its own
			// center.
			final float centerX = topLine.getWidth() / 2.0f;
			final float centerY = topLine.getHeight() / 2.0f;

			if (status == MenuStatus.OPEN) {
				TranslateAnimation a = new TranslateAnimation(0, 0, 0, -topLineOffset);
				topAnimation.addAnimation(a);
				RotateAnimation r = new RotateAnimation(0, -45, centerX, centerY);
				topAnimation.addAnimation(r);
			} else {
				TranslateAnimation a = new TranslateAnimation(0, 0, -topLineOffset, 0);
				topAnimation.addAnimation(a);
				RotateAnimation r = new RotateAnimation(-45, 0, centerX, centerY);
				topAnimation.addAnimation(r);
			}
		}

		AnimationSet bottomAnimation = new AnimationSet(true);
		{
			bottomAnimation.setDuration(300);
			bottomAnimation.setFillAfter(true);

			final float centerX = bottomLine.getWidth() / 2.0f;
			final float centerY = bottomLine.getHeight() / 2.0f;

			if (status == MenuStatus.OPEN) {
				TranslateAnimation a = new TranslateAnimation(0, 0, 0, -bottomLineOffset);
				bottomAnimation.addAnimation(a);
				RotateAnimation r = new RotateAnimation(0, 45, centerX, centerY);
				bottomAnimation.addAnimation(r);
			} else {
				TranslateAnimation a = new TranslateAnimation(0, 0, -bottomLineOffset, 0);
				bottomAnimation.addAnimation(a);
				RotateAnimation r = new RotateAnimation(45, 0, centerX, centerY);
				bottomAnimation.addAnimation(r);
			}
		}

		AnimationSet centerAnimation = new AnimationSet(true);
		{
			centerAnimation.setDuration(300);
			centerAnimation.setFillAfter(true);
			centerAnimation.setRepeatMode(Animation.REVERSE);
			centerAnimation.setFillEnabled(true);

			if (status == MenuStatus.OPEN) {
				AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
				centerAnimation.addAnimation(a);
			} else {
				AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
				centerAnimation.addAnimation(a);
			}
		}

		topLine.startAnimation(topAnimation);
		centerLine.startAnimation(centerAnimation);
		bottomLine.startAnimation(bottomAnimation);

		// Clicks are off while the 300 ms sets run; the listener built from this view goes on the
		// top set only, which lasts as long as the other two.
		setClickable(false);
		topAnimation.setAnimationListener(new MenuButtonAnimationListener(this));
	}

}
