/*
 * Shows a push notification as a dialog fragment hosted by this activity. The dialog contents come
 * from the dialog_bundle extra or saved state, and the dialog is shown in onPostResume through a
 * PauseHandler with a callback that finishes the activity. On creation the activity wakes the
 * screen for up to 15 seconds, and when the keyguard restricts input it fills the window with
 * black. A static counter, raised in onResume and lowered in onPause, lets other code ask whether
 * an instance is in the foreground.
 */
package jp.co.zenvanex.sdk;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.PauseHandler;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dialog activity for push notification message.
 * 
 */
public class CyPushNotificationDialogActivity extends FragmentActivity {

	PauseHandler pauseHandler = new PauseHandler(this);
	
	// Shows the pending dialog again
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// dialogBundle is never cleared, so each resume shows the dialog again, replacing the
		// earlier one.
		if (dialogBundle != null) {
			showDialog(dialogBundle);
		}
	}
	
	private WakeLock wakeLock;
	private Bundle dialogBundle;
	
	private void showDialog(Bundle bundle) {
		// resumed becomes true only after super.onResume, so onPostResume passes this check while
		// onPause has already cleared it.
		if (isFinishing() || !resumed) {
			return;
		}
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getSupportFragmentManager();
				
				// Any fragment still tagged notification/dialog is removed first, so at most one
				// dialog stays attached.
				removeUnusedNotificationDialog(fm);
				
				pauseHandler.show(createNotificationDialog(bundle), "notification/dialog", new Runnable(){
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
	}
	
	private void removeUnusedNotificationDialog(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment usedFragment = fm.findFragmentByTag("notification/dialog");
        if (usedFragment != null) {
        	ft.remove(usedFragment);
        }
        
        ft.commit();		
	}
	
	private PushNotificationDialogFragment createNotificationDialog(Bundle bundle) {
		PushNotificationDialogFragment fragment = new PushNotificationDialogFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private boolean resumed;
	/**
	 * Counts instances between onResume and onPause across the process; onResume increments before
	 * super and onPause decrements after it.
	 */
	private static AtomicInteger activeCount = new AtomicInteger(0);
	public synchronized static boolean isThisActivityActive() {
		return activeCount.get() > 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
        			PowerManager.SCREEN_BRIGHT_WAKE_LOCK
    	    		| PowerManager.ACQUIRE_CAUSES_WAKEUP, 
    	    		"CyPushNotificationDialog");
        // With reference counting off, the single release in onDestroy frees the lock; otherwise
        // the 15 000 ms timeout frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(15 * 1000); // 15 seconds
        
        if (((KeyguardManager) getApplicationContext().getSystemService(Activity.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
        	FrameLayout layout = new FrameLayout(this);
        	layout.setBackgroundColor(Color.BLACK);
        	layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        	setContentView(layout);
        }

        Intent intent = getIntent();
        dialogBundle = intent.getBundleExtra("dialog_bundle");
    }
    
    @Override
    protected void onDestroy() {
    	if (wakeLock != null && wakeLock.isHeld()) {
    		wakeLock.release();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        // A new intent replaces the pending bundle, and the onPostResume that follows shows it.
        dialogBundle = intent.getBundleExtra("dialog_bundle");
    }
    
    @Override
    protected void onPause() {
    	pauseHandler.pause();
    	resumed = false;
    	super.onPause();
    	activeCount.decrementAndGet();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			dialogBundle = savedInstanceState.getBundle("dialog_bundle");
		}
    }
    
    @Override
    protected void onResume() {
    	activeCount.incrementAndGet();
    	super.onResume();
    	resumed = true;
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null bundle is saved; onRestoreInstanceState reads it back under the same
		// key.
		if (dialogBundle != null) {
			outState.putBundle("dialog_bundle", dialogBundle);
		}
	}
}
