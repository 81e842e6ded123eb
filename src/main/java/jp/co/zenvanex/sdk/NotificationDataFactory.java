package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Builds what a tapped notice hands to the app: the launch bundle, and the intent for
 * AppLauncherActivity that carries it as extras.
 */
public class NotificationDataFactory {

	/**
	 * Keys of the launch bundle; whoever reads the launch extras must use these same names.
	 */
	public static final String PUSH_ACTION = "push_action";
	public static final String PUSH_ID = "push_id";
	public static final String PUSH_MESSAGE = "push_message";
	public static final String PUSH_EXTRA = "push_extra";
	public static final String PUSH_ENVELOP = "push_envelop";

	public static Bundle createLaunchBundle(String action, String pushId, String message, String extra, JSONObject envelop) {
		Bundle bundle = new Bundle();
		bundle.putString(PUSH_ACTION, action);
		bundle.putString(PUSH_ID, pushId);
		bundle.putString(PUSH_MESSAGE, message);
		bundle.putString(PUSH_EXTRA, extra);
		// A bundle holds no JSONObject, so the envelop is stored as its JSON text; a null envelop
		// throws here.
		bundle.putString(PUSH_ENVELOP, envelop.toString());
		return bundle;
	}

	public static Intent createLaunchIntent(Context context, Bundle launchBundle) {
		Intent intent = new Intent(context, AppLauncherActivity.class);
		// The bundle's keys become the intent's own extras, so AppLauncherActivity reads them by
		// the PUSH_ keys.
		intent.putExtras(launchBundle);
		return intent;
	}
}
