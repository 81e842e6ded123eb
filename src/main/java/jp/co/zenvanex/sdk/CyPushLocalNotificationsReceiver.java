/*
 * Receives broadcasts and acts only on those whose action NotificationActions classifies as Local.
 * For those it makes sure AnalyticsTracker is initialized and reports the action to CyPushAPI. It
 * then hands the action and the envelop string to CyPushNotificationsService, which parses and
 * shows the notification.
 */
package jp.co.zenvanex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * It's used to catch local notification intent, and start the notification service.
 * 
 */
public class CyPushLocalNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationActions.NotificationType notificationType = NotificationActions.getType(intent.getAction());
		if (notificationType == NotificationActions.NotificationType.Local) {
			if (!AnalyticsTracker.initialized.get()) {
				AnalyticsTracker.getInstance().init(context.getApplicationContext());
			}
			
			CyPushAPI.onLocalNotificationReceived(intent.getAction());
			
			// Launch push service
			Context appContext = context.getApplicationContext();
			Intent serviceIntent = new Intent(appContext, CyPushNotificationsService.class);
			// The action must be copied because the service classifies by it and returns early
			// when it is Unknown.
			serviceIntent.setAction(intent.getAction());
			serviceIntent.putExtra("envelop", intent.getStringExtra("envelop"));
			appContext.startService(serviceIntent);
		}
	}

}
