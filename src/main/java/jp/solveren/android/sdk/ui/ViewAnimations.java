package jp.solveren.android.sdk.ui;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Holds only static factories.
 */
public final class ViewAnimations {

    /**
     * Screen transitions: forward slides the new view in from the right and the old one out to the
     * left; back does the reverse. Each call returns a new animation.
     */
    public static final class Transition {

        public static Animation forwardInAnimation() {
            return slide(1.0f, 0.0f);
        }

        public static Animation forwardOutAnimation() {
            return slide(0.0f, -1.0f);
        }

        public static Animation backInAnimation() {
            return slide(-1.0f, 0.0f);
        }

        public static Animation backOutAnimation() {
            return slide(0.0f, 1.0f);
        }

        /**
         * Offsets are fractions of the parent's width: 1.0 is one full width to the right and -1.0
         * one to the left. y stays at 0.
         */
        private static Animation slide(final float fromX, final float toX) {
            final Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            animation.setDuration(300); // msec = 0.3 秒
            return animation;
        }
    }
}
