package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The library's settings (res/xml/cypush_config.xml), its registration with the push platform
 * (kept on the device) and what it records of received and opened notices.
 */
public class CyPushAPI {

	/** Shared preferences that hold the push platform's registration id. */
	public static final String PREFERENCES = "cypush";

	/**
	 * The config is read again on every call; nothing is cached.
	 */
	static Map<String, String> readConfig(Context context) {
		return XmlConfigReader.readConfig(context, context.getResources().getIdentifier("cypush_config", "xml", context.getPackageName()));
	}

	public static String getSenderId(Context context) {
		return readConfig(context).get("SenderId");
	}

	public static boolean isEnableNotificationDialog() {
		// Uses the tracker's context, so it needs AnalyticsTracker.init first. A missing key
		// parses as false.
		return Boolean.parseBoolean(readConfig(AnalyticsTracker.getInstance().context).get("EnableNotificationDialog"));
	}

	public static void onRegistered(Context context, String registrationId) {
		// apply() writes in the background; a read in the same process already sees the new value.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("registration_id", registrationId).apply();
	}

	public static void onUnregistered(Context context, String registrationId) {
		// Removes whatever id is stored, whichever registrationId is passed.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove("registration_id").apply();
	}

	/**
	 * A message from the push platform: its envelop is shown by CyPushNotificationsService, as a
	 * local notice is.
	 */
	public static void processNotifications(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, CyPushNotificationsService.class);
		// Re-sent under the REMOTE action with only the envelop carried over, so the service shows
		// it by the same path as a local notice.
		serviceIntent.setAction(NotificationActions.REMOTE);
		serviceIntent.putExtra("envelop", intent.getStringExtra("envelop"));
		context.startService(serviceIntent);
	}

	public static void onLocalNotificationReceived(String action) {
		track("local_notification", "receive", "intent", action);
	}

	/**
	 * The app was opened from a notice. Recorded when the tracker is set up in this process (by the
	 * receiver, the service or the dialog).
	 */
	public static void onLaunchFromPush(Intent intent) {
		// Before init in this process, an open from a notice is not recorded at all.
		if (AnalyticsTracker.initialized.get()) {
			track("launch_from_push", "open", "id", intent.getStringExtra(NotificationDataFactory.PUSH_ID));
		}
	}

	private static void track(String event, String action, String key, String value) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", action);
			json.put(key, value);
			AnalyticsTracker.getInstance().trackEvent(event, json);
		} catch (JSONException e) {
			// A failure to build the event is recorded as an "error" event instead.
			ErrorReporter.report(e);
		}
	}
}
