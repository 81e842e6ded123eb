/*
 * Switch that, on API level 16 and lower, makes sure it has been measured at least once before its
 * accessibility event is filled in. On newer levels it behaves as a plain Switch.
 */
package jp.solveren.android.sdk.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Switch;

public class SdkSwitch extends Switch {

    private boolean measured;

    public SdkSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            measured = true;
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && !measured) {
            // A spec value of 0 is UNSPECIFIED with size 0, which is enough to run onMeasure and
            // set measured.
            measure(0, 0);
        }
        super.onPopulateAccessibilityEvent(event);
    }
}
