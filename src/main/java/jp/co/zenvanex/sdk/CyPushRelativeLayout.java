/*
 * Relative layout that stops back key events here, routing them to the popup's negative button;
 * all other keys dispatch normally.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

public class CyPushRelativeLayout extends RelativeLayout {

	public CyPushRelativeLayout(Context context) {
		super(context);
	}

	public CyPushRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CyPushRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Treat back key as a click on the negative button, once, when the key is released
			Button button = (Button)findViewById(AnalyticsTracker.getResourceId("jp_co_zenvanex_sdk_notification_popup_button_negative", "id"));
			if (button != null && event.getAction() == KeyEvent.ACTION_UP) {
				button.performClick(); 
			}
			// Returning true for both down and up means back events dispatched here never reach
			// the parent.
			result = true;
		} else {
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}
	
}
