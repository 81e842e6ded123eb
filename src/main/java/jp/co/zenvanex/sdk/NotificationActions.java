package jp.co.zenvanex.sdk;

/**
 * The intent actions of the library's notices, and the kind of notice each one is.
 */
public class NotificationActions {

	/** Broadcast by the app for a local notice (CyPushLocalNotificationsReceiver). */
	public static final String LOCAL = "jp.co.zenvanex.sdk.local_notification";
	/** Starts CyPushNotificationsService for a notice pushed by the push platform. */
	public static final String REMOTE = "jp.co.zenvanex.sdk.remote_notification";

	public enum NotificationType {
		Local, Remote, Unknown
	}

	/**
	 * Matching is by equality, so a null or unlisted action gives Unknown rather than throwing.
	 */
	public static NotificationType getType(String action) {
		if (LOCAL.equals(action)) {
			return NotificationType.Local;
		}
		if (REMOTE.equals(action)) {
			return NotificationType.Remote;
		}
		return NotificationType.Unknown;
	}
}
