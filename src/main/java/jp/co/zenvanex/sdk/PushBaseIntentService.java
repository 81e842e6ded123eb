package jp.co.zenvanex.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the notification service: takes the push platform's intents. A received message goes to
 * onMessage, a registration result to onRegistered, onUnregistered or onError. As an intent
 * service does, it stops itself with each command's start id; a subclass finishes the command
 * before its onStartCommand returns.
 */
public abstract class PushBaseIntentService extends Service {

	/** A message pushed to the app. */
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/** The result of registering with the platform or unregistering from it. */
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String error);

	protected abstract String[] getSenderIds(Context context);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// An intent with any other action reaches no callback; the service only stops.
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			// A registration result carries one of these extras: registration_id comes before
			// unregistered, and with neither the error extra, possibly null, goes to onError.
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null) {
				onRegistered(this, registrationId);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else {
				onError(this, intent.getStringExtra("error"));
			}
		}
		// Stopping with this start id ends the service only if no later command has arrived since,
		// so a queued command is not cut off.
		stopSelf(startId);
		// Not sticky: a process killed mid-command is not restarted with a null intent, which
		// getAction above could not take.
		return START_NOT_STICKY;
	}
}
