/*
 * Turns a push or local notification envelope into a status-bar notification and, when CyPushAPI
 * enables it, a dialog activity. onStartCommand initializes AnalyticsTracker if needed, lets the
 * base service handle the intent, parses the JSON envelop extra and tracks the message. During
 * quiet hours it only logs ignored local notifications. Otherwise it builds launch data with
 * NotificationDataFactory and passes it to showNotification and showNotificationDialog. Title and
 * icon ids are static, set through the static setters and shared by every instance, and the base
 * service's message, registration and sender-id callbacks delegate to CyPushAPI.
 */
package jp.co.zenvanex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

public class CyPushNotificationsService extends PushBaseIntentService {
	
	@SuppressWarnings("deprecation")
	private void showNotification(String message, long when, Intent intent, int id) {
		NotificationManager notificationService = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id doubles as the request code, keeping tap targets for different ids
		// apart; for a repeated id, FLAG_UPDATE_CURRENT refreshes the existing extras.
		PendingIntent tapIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = null;
		
		String contentTitle = title;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(this)
				.setContentTitle(contentTitle)
				.setContentText(message)
				.setTicker(message)
				.setWhen(when)
				.setContentIntent(tapIntent);
			// A positive small icon id goes in the status bar with iconResourceId decoded as the
			// large icon; at the default -1, or any value up to 0, iconResourceId is the small
			// icon.
			if (smallIconResourceId > 0) {
				builder.setSmallIcon(smallIconResourceId);
				Resources res = getApplicationContext().getResources();
				Bitmap bitmap = BitmapFactory.decodeResource(res, iconResourceId);
				if (bitmap != null) {
					builder.setLargeIcon(bitmap);
				}
			} else {
				builder.setSmallIcon(iconResourceId);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				builder.setStyle(new Notification.BigTextStyle().bigText(message));
			}
			// build() exists from Jelly Bean on; Honeycomb through Ice Cream Sandwich use
			// getNotification().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = builder.build();
			} else {
				notification = builder.getNotification();
			}
		} else {
			// Before Honeycomb there is no builder, so the older constructor and
			// setLatestEventInfo are used with the same icon choice.
			int smallIconId = smallIconResourceId > 0 ? smallIconResourceId : iconResourceId;
			notification = new Notification(smallIconId, message, when);
			notification.setLatestEventInfo(this, contentTitle, message, tapIntent);
		}
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Notifying with an id already shown replaces it; envelopes without notification_id all
		// use 0 and replace each other.
		notificationService.notify(id, notification);
	}
	
	/**
	 * Packs the fields as fragment arguments under dialog_bundle, which the dialog activity reads;
	 * NEW_TASK is required because a service, not an activity, starts it.
	 */
	private void showNotificationDialog(String iconUrl, String message, Bundle launchExtraBundle) {
		Bundle bundle = new Bundle();
		bundle.putString("dialog_icon_url", iconUrl);
		bundle.putString("dialog_title", title);
		bundle.putString("dialog_message", message);
		bundle.putInt("dialog_default_icon_id", iconResourceId);
		bundle.putBundle("dialog_launch_extra_bundle", launchExtraBundle);
		
		Intent intent = new Intent(this, CyPushNotificationDialogActivity.class);
		intent.putExtra("dialog_bundle", bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * 通知タイトルアイコンリソースIDの取得
	 * @return 通知タイトルアイコンリソースID
	 */
	public static int getIconResourceId() {
		return iconResourceId;
	}
	
	/**
	 * 通知の小アイコンリソースIDの取得 (0以下の場合は通知タイトルアイコンを使用)
	 * @return 小アイコンリソースID
	 */
	public static int getSmallIconResourceId() {
		return smallIconResourceId;
	}
	
	/**
	 * 通知時に表示するタイトル
	 * @return タイトル
	 */
	public static String getTitle() {
		return title;
	}
	
	/**
	 * 通知タイトルアイコンリソースIDを設定
	 * @param iconResourceId タイトルアイコンリソースID
	 */
	public static void setIconResourceId(int iconResourceId) {
		CyPushNotificationsService.iconResourceId = iconResourceId;
	}
	
	/**
	 * 通知の小アイコンリソースIDを設定
	 * @param smallIconResourceId 小アイコンリソースID
	 */
	public static void setSmallIconResourceId(int smallIconResourceId) {
		CyPushNotificationsService.smallIconResourceId = smallIconResourceId;
	}
	
	/**
	 * 通知時に表示するタイトルを設定
	 * @param title タイトル
	 */
	public static void setTitle(String title) {
		CyPushNotificationsService.title = title;
	}
	
	private static int iconResourceId;
	/**
	 * Stays -1 until a positive id is set, so showNotification falls back to iconResourceId.
	 */
	private static int smallIconResourceId = -1;
	private static String title;
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		CyPushAPI.processNotifications(context, intent);
		// Dialog is showed in onStartCommand()
	}

	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[]{CyPushAPI.getSenderId(context)};
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CyPushAPI.onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CyPushAPI.onUnregistered(context, registrationId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AnalyticsTracker.initialized.get()) {
        	AnalyticsTracker.getInstance().init(getApplicationContext());
        }

        // The base service handles the intent first; its result is returned only for Unknown
        // actions, and every other path returns START_NOT_STICKY.
        int startResult = super.onStartCommand(intent, flags, startId);
        
		try {
			NotificationActions.NotificationType type = NotificationActions.getType(intent.getAction());
			if (type == NotificationActions.NotificationType.Unknown) {
				return startResult;
			}
			
			// getString throws JSONException when message is absent; such failures go to the catch
			// blocks, which report them and show nothing.
			org.json.JSONObject envelop = new org.json.JSONObject(intent.getStringExtra("envelop"));
			
	    	String imageURL = null;
	
	    	// An empty thumbnail counts as none, leaving imageURL null for the dialog.
	    	if (envelop.has("thumbnail") && !envelop.getString("thumbnail").equals("")) {
	    		imageURL = envelop.getString("thumbnail");
	    	}

	    	// Push id
	    	String pushNid = "";
	    	if (envelop.has("id")) {
	    		pushNid = envelop.getString("id");
	    	}
	    	
	    	// Extra data
	    	String pushExtraData = "";
	    	if (envelop.has("extra")) {
	    		pushExtraData = envelop.getString("extra");
	    	}
	    	
	    	// Message text
	    	String message = envelop.getString("message");
	    	
	    	int id = 0;
	    	if (envelop.has("notification_id")) {
	    		id = envelop.getInt("notification_id");
	    	}
	    	
	    	boolean showDialog = CyPushAPI.isEnableNotificationDialog();
	    	
	    	AnalyticsTracker.getInstance().trackMessage(message);
	    	
			// Nothing is shown in quiet hours; a Local notification is logged as ignore_schedule
			// on a copy, leaving envelop unchanged.
			if (QuietHours.isActive(getApplicationContext())) {
				// Log ignored local notification here
				if (type == NotificationActions.NotificationType.Local) {
					org.json.JSONObject json = new org.json.JSONObject(envelop.toString());
					json.put("action", "ignore_schedule");
					AnalyticsTracker.getInstance().trackEvent("local_notification", json);
				}
			} else {
		    	long when = System.currentTimeMillis();
		    	// One launch bundle feeds both the tap intent and the dialog, so both start the
		    	// app with the same data.
		    	Bundle launchExtraBundle = NotificationDataFactory.createLaunchBundle(intent.getAction(), pushNid, message, pushExtraData, envelop);
		    	
		    	Intent startIntent = NotificationDataFactory.createLaunchIntent(getApplicationContext(), launchExtraBundle);
		    	showNotification(message, when, startIntent, id);
		    	
		    	if (showDialog) {
		    		showNotificationDialog(imageURL, message, launchExtraBundle);
		    	}
			}
		} catch (NullPointerException e) {
        	ErrorReporter.report(e);
        	e.printStackTrace();
		} catch (org.json.JSONException e) {
        	ErrorReporter.report(e);
        	e.printStackTrace();
		}
		
		return Service.START_NOT_STICKY;
	}
}
