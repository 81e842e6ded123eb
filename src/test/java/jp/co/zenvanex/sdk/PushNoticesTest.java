/*
 * Robolectric tests for the push notice flow. Broadcasts and service intents run in-process, then
 * the test checks the posted notifications, the started activities, the saved preferences and the
 * tracker's record file. setUp fixes the title and icon and moves the clock to 12:30 local time.
 * tearDown restores the time zone and the small icon, since both are process-wide.
 */
package jp.co.zenvanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNoticesTest {

	/**
	 * A local notice envelope: message is the shown text, id and extra travel into the tap intent,
	 * and notification_id 7 is the id the notification is posted under.
	 */
	private static final String ENVELOP = "{\"message\":\"Stamina is full\",\"id\":\"n-1\",\"extra\":\"stage=3\",\"notification_id\":7}";

	/**
	 * JUnit builds a new instance for every test, so this captures the default zone before setUp
	 * changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private ShadowApplication shadowApp;
	private NotificationManager manager;
	private int icon;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the packaged notification icon by name; it is expected both as the small icon
		// and as the popup's default icon.
		icon = app.getResources().getIdentifier("jp_co_zenvanex_sdk_notification_icon", "drawable", app.getPackageName());
		// The tracker's initialized flag is static, so it is cleared here to keep one test's
		// tracker state out of the next.
		AnalyticsTracker.initialized.set(false);
		CyPushNotificationsService.setTitle("Game");
		CyPushNotificationsService.setIconResourceId(icon);
		// Half past noon lies outside quiet hours, so notices are posted unless a test moves the
		// clock.
		atLocalTime(12);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		CyPushNotificationsService.setSmallIconResourceId(-1);
	}

	@Test
	public void localNoticeIsPostedWithTapAndDialog() {
		broadcast(NotificationActions.LOCAL, ENVELOP);
		Notification n = runService(shadowApp.getNextStartedService());
		// The notification is posted under notification_id 7 from the envelope, and runService
		// returns that same notification.
		assertEquals(n, shadowOf(manager).getNotification(7));
		assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Stamina is full", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(icon, n.getSmallIcon().getResId());
		// The saved intent of the tap PendingIntent opens AppLauncherActivity and carries the id,
		// the extra and the source action.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppLauncherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("n-1", tap.getStringExtra(NotificationDataFactory.PUSH_ID));
		assertEquals("stage=3", tap.getStringExtra(NotificationDataFactory.PUSH_EXTRA));
		assertEquals(NotificationActions.LOCAL, tap.getStringExtra(NotificationDataFactory.PUSH_ACTION));

		// Besides the notification, a popup activity is started whose dialog_bundle holds the
		// message, the icon and the nested launch extras.
		Intent dialog = shadowApp.getNextStartedActivity();
		assertEquals(CyPushNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
		Bundle b = dialog.getBundleExtra("dialog_bundle");
		assertEquals("Stamina is full", b.getString("dialog_message"));
		assertEquals(icon, b.getInt("dialog_default_icon_id"));
		assertEquals("n-1", b.getBundle("dialog_launch_extra_bundle").getString(NotificationDataFactory.PUSH_ID));

		// With a small icon set, the title icon becomes the large icon
		CyPushNotificationsService.setSmallIconResourceId(android.R.drawable.ic_dialog_info);
		broadcast(NotificationActions.LOCAL, ENVELOP);
		// The second notice reuses id 7 and replaces the first, so the count does not grow and
		// runService returns null. The notification is therefore read back by id.
		runService(shadowApp.getNextStartedService());
		n = shadowOf(manager).getNotification(7);
		assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
	}

	@Test
	public void ignoredQuietAndBrokenNotices() throws Exception {
		broadcast("jp.co.zenvanex.sdk.other", ENVELOP);
		assertNull(shadowApp.getNextStartedService());

		// At 23:30 quiet hours apply: the notice is dropped, no popup starts, and an
		// ignore_schedule record with the message is written instead.
		atLocalTime(23);
		broadcast(NotificationActions.LOCAL, ENVELOP);
		assertNull(runService(shadowApp.getNextStartedService()));
		assertNull(shadowApp.getNextStartedActivity());
		String quiet = lastRecord();
		assertTrue(quiet, quiet.contains("\"name\":\"local_notification\"") && quiet.contains("\"action\":\"ignore_schedule\"")
				&& quiet.contains("\"message\":\"Stamina is full\""));

		atLocalTime(12);
		broadcast(NotificationActions.LOCAL, "{\"id\":\"no message\"}");
		assertNull(runService(shadowApp.getNextStartedService()));
		assertTrue(lastRecord().contains("\"name\":\"error\""));
		// An intent with no envelope extra at all also ends in an error record. Neither rejected
		// case posts anything.
		runService(new Intent(app, CyPushNotificationsService.class).setAction(NotificationActions.LOCAL));
		assertTrue(lastRecord().contains("\"name\":\"error\""));
		assertEquals(0, shadowOf(manager).size());
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void pushedNoticeAndRegistration() {
		// ACTION_RECEIVE does not notify directly. It starts the service again with the REMOTE
		// action, and that run posts the notice under id 0, since this envelope has no
		// notification_id.
		runService(new Intent(app, CyPushNotificationsService.class).setAction(PushBaseIntentService.ACTION_RECEIVE)
				.putExtra("envelop", "{\"message\":\"Event begins\"}"));
		Intent remote = shadowApp.getNextStartedService();
		assertEquals(NotificationActions.REMOTE, remote.getAction());
		Notification n = runService(remote);
		assertEquals(n, shadowOf(manager).getNotification(0));
		assertEquals("Event begins", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Event begins", shadowApp.getNextStartedActivity().getBundleExtra("dialog_bundle").getString("dialog_message"));

		Intent registration = new Intent(app, CyPushNotificationsService.class).setAction(PushBaseIntentService.ACTION_REGISTRATION);
		// A registration_id extra saves the token, and an unregistered extra naming it removes the
		// key again.
		runService(new Intent(registration).putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", app.getSharedPreferences(CyPushAPI.PREFERENCES, 0).getString("registration_id", null));
		runService(new Intent(registration).putExtra("unregistered", "reg-1"));
		assertFalse(app.getSharedPreferences(CyPushAPI.PREFERENCES, 0).contains("registration_id"));
	}

	@Test
	public void dialogOpensAppOrCloses() {
		// setup() takes the activity through create, start, resume and visible, so the dialog is
		// already showing.
		ActivityController<CyPushNotificationDialogActivity> c = Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent("First")).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Game", text(d, "title"));
		assertEquals("First", text(d, "message"));
		assertEquals(icon, shadowOf(((ImageView) d.findViewById(id("icon"))).getDrawable()).getCreatedFromResId());
		// The positive button opens the launcher with the launch bundle's extras and finishes the
		// popup activity. Idling the looper runs the work it posted first.
		d.findViewById(id("button_positive")).performClick();
		ShadowLooper.idleMainLooper();
		Intent open = shadowApp.getNextStartedActivity();
		assertEquals(AppLauncherActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("n-1", open.getStringExtra(NotificationDataFactory.PUSH_ID));
		assertTrue(c.get().isFinishing());

		c = Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent("Second")).setup();
		d = ShadowDialog.getLatestDialog();
		// Checks that the dialog holds focus, so the back key events below reach it.
		assertTrue(d.getWindow().getDecorView().findFocus() != null);
		// Back is handled on key up. The down event is consumed but leaves the dialog open, and
		// the up event closes it without starting the app.
		assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowLooper.idleMainLooper();
		assertTrue(d.isShowing());
		assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertNull(shadowApp.getNextStartedActivity());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void dialogShowsOnlyWhileResumedAndKeepsTheNewest() {
		ActivityController<CyPushNotificationDialogActivity> c = Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent("First")).create().start();
		assertNull(ShadowDialog.getLatestDialog());
		c.resume().visible();
		assertEquals("First", text(ShadowDialog.getLatestDialog(), "message"));

		c.pause();
		c.newIntent(dialogIntent("Newer"));
		c.resume();
		assertEquals("Newer", text(ShadowDialog.getLatestDialog(), "message"));

		// Recreation takes the dialog down with the old activity, which must not end it.
		CyPushNotificationDialogActivity old = c.get();
		c.recreate();
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Newer", text(d, "message"));
		assertFalse(old.isFinishing() || c.get().isFinishing());
		// Counts every dialog still showing, so a dialog left over from the old activity would
		// make this 2.
		int showing = 0;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			showing += shown.isShowing() ? 1 : 0;
		}
		assertEquals(1, showing);
	}

	@Test
	public void tapOpensTheGameFromPush() {
		Bundle extras = new Bundle();
		extras.putString(NotificationDataFactory.PUSH_ID, "n-1");
		// AppLauncherActivity, started by the tap intent, is expected to forward PUSH_ID to the
		// game activity, set START_FROM_PUSH and finish itself.
		Intent tap = NotificationDataFactory.createLaunchIntent(app, extras);
		AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tap).setup().get();
		Intent game = shadowApp.getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("START_FROM_PUSH", false));
		assertEquals("n-1", game.getStringExtra(NotificationDataFactory.PUSH_ID));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void quietHoursSpanMidnight() {
		// Quiet hours wrap past midnight: 21:30 and 8:30 are outside, 22:30 and 7:30 inside. The
		// window therefore starts between 21:30 and 22:30 and ends between 7:30 and 8:30.
		int[] hours = {21, 22, 7, 8};
		boolean[] quiet = {false, true, true, false};
		for (int i = 0; i < hours.length; i++) {
			atLocalTime(hours[i]);
			assertEquals("at " + hours[i] + ":30", quiet[i], QuietHours.isActive(app));
		}
	}

	private Intent dialogIntent(String message) {
		Bundle launch = new Bundle();
		launch.putString(NotificationDataFactory.PUSH_ID, "n-1");
		Bundle b = new Bundle();
		b.putString("dialog_title", "Game");
		b.putString("dialog_message", message);
		b.putInt("dialog_default_icon_id", icon);
		b.putBundle("dialog_launch_extra_bundle", launch);
		return new Intent(app, CyPushNotificationDialogActivity.class).putExtra("dialog_bundle", b);
	}

	private void broadcast(String action, String envelop) {
		app.sendBroadcast(new Intent(action).putExtra("envelop", envelop));
		// sendBroadcast only queues delivery, so the main looper is idled to run the receivers
		// before any assertion.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the service on the intent; returns the notification it posted, or null. */
	private Notification runService(Intent intent) {
		int before = shadowOf(manager).size();
		// Start id 1 is passed, and the service must call stopSelf with it, so it has to stop
		// itself after handling this one command.
		CyPushNotificationsService service = Robolectric.buildService(CyPushNotificationsService.class, intent).create().startCommand(0, 1).get();
		assertEquals(1, shadowOf(service).getStopSelfId());
		// A new notification is taken from index before, the end of the list. A replacement under
		// an existing id leaves the size unchanged and gives null.
		return shadowOf(manager).size() > before ? shadowOf(manager).getAllNotifications().get(before) : null;
	}

	private String lastRecord() throws Exception {
		// Reads the tracker's record file in the app's files directory, where the last line is the
		// newest record; an empty file makes get(-1) throw.
		java.util.List<String> lines = Files.readAllLines(new File(app.getFilesDir(), AnalyticsTracker.RECORD_FILE).toPath());
		return lines.get(lines.size() - 1);
	}

	private int id(String name) {
		return app.getResources().getIdentifier("jp_co_zenvanex_sdk_notification_popup_" + name, "id", app.getPackageName());
	}

	private String text(Dialog d, String name) {
		return ((TextView) d.findViewById(id(name))).getText().toString();
	}

	private static void atLocalTime(int hour) {
		long now = System.currentTimeMillis() % (24L * 3600 * 1000);
		// The offset moves local time to hour:30. At 10:00 UTC with hour 12 it is 43,200,000 +
		// 1,800,000 - 36,000,000 = 9,000,000 ms, which is 2.5 hours ahead. Half past keeps the
		// hour unchanged while the test runs.
		TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600 * 1000L + 30 * 60 * 1000L - now), "local"));
	}
}
