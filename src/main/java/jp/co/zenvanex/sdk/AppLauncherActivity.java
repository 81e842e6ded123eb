/*
 * Trampoline activity. On every resume it saves the intent that started it and reads the package
 * and class names from the cypush_config XML resource. It then starts that activity within this
 * app with the original extras and START_FROM_PUSH set, reports the launch to CyPushAPI and
 * finishes itself.
 */
package jp.co.zenvanex.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class AppLauncherActivity extends Activity {

	/**
	 * Holds the intent of the latest resume; setIntentLaunchBy can replace or clear it between
	 * resumes.
	 */
	private static Intent launchIntent = null;
	
	public static Intent intentLaunchBy() {
		return launchIntent;
	}
	
	public static void setIntentLaunchBy(Intent intent) {
		launchIntent = intent;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		launchIntent = getIntent();
		
		Intent intent = new Intent();
		
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// Read xml
		Map<String, String> xmlMap = XmlConfigReader.readConfig(this, getResources().getIdentifier("cypush_config", "xml", this.getPackageName()));
		
		// The activity to launch is configured as package name + class name
		String activityPackageName = xmlMap.get("NotificationLaunchActivityPackage");
		String activityClassName = xmlMap.get("NotificationLaunchActivityName");
		
		// The class name is the package entry, a dot, then the name entry.
		intent.setClassName(getApplicationContext().getPackageName(), activityPackageName + "." + activityClassName);
		intent.putExtras(launchIntent.getExtras());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("START_FROM_PUSH", true);
		
		startActivity(intent);
		CyPushAPI.onLaunchFromPush(intent);
		finish();
	}

}
