/*
 * Drives the push library's Android entry points the way the system would, and prints what each
 * one leaves behind. A broadcast or service start is followed by startService, which takes the
 * queued intent, runs CyPushNotificationsService on it and reports the notification posted under a
 * given id. The popup and launcher activities are then built from the intents that were captured.
 * The default time zone is shifted to set the local hour, which decides whether a notice arrives
 * in quiet hours. It is restored at the end, and the tracker's record file is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jp.co.zenvanex.sdk.AnalyticsTracker;
import jp.co.zenvanex.sdk.AppLauncherActivity;
import jp.co.zenvanex.sdk.CyPushAPI;
import jp.co.zenvanex.sdk.CyPushNotificationDialogActivity;
import jp.co.zenvanex.sdk.CyPushNotificationsService;
import jp.co.zenvanex.sdk.NotificationActions;
import jp.co.zenvanex.sdk.PushBaseIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Push notices (jp.co.zenvanex.sdk): a local notice broadcast, a pushed notice and registration
 * started on the service, the popup activity and the tap, each as Android starts it.
 */
public class PushExample {

    static void run(Activity host) throws Exception {
        Context app = host.getApplicationContext();
        ShadowApplication shadowApp = shadowOf(host.getApplication());
        TimeZone zone = TimeZone.getDefault();
        // A fresh process: the tracker is set up by the library's entry points
        AnalyticsTracker.initialized.set(false);
        // What the game sets up at its start
        CyPushNotificationsService.setTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        // The notification icon is looked up by name among the app's drawables. It is 0 when no
        // drawable of that name exists.
        CyPushNotificationsService.setIconResourceId(app.getResources().getIdentifier("jp_co_zenvanex_sdk_notification_icon", "drawable", app.getPackageName()));

        Example.say("push: local notice at 12:00, broadcast " + NotificationActions.LOCAL);
        // Local time is set to midday, which lies outside the quiet hours tried later at 23:00.
        atLocalTime(12);
        Intent local = new Intent(NotificationActions.LOCAL).putExtra("envelop",
                "{\"message\":\"Your stamina is full\",\"id\":\"n-1\",\"extra\":\"stage=3\",\"notification_id\":7}");
        app.sendBroadcast(local);
        // Id 7 is checked because that is the notification_id inside the envelop just broadcast.
        Notification posted = startService(app, shadowApp, 7);
        // The popup's intent is kept here and used twice below to build the popup activity.
        Intent dialogIntent = shadowApp.getNextStartedActivity();
        Example.say("push: started activity " + describe(dialogIntent));

        Example.say("push: popup activity started");
        ActivityController<CyPushNotificationDialogActivity> popup =
                Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Example.say("push: popup showing " + dialog.isShowing() + ", title '" + text(dialog, "title")
                + "', message '" + text(dialog, "message") + "', buttons '" + text(dialog, "button_negative")
                + "' '" + text(dialog, "button_positive") + "'");
        dialog.findViewById(id(app, "button_positive")).performClick();
        // Idling the main looper runs the work posted by the click before the started activity and
        // the finishing state are read.
        ShadowLooper.idleMainLooper();
        Example.say("push: positive button -> started " + describe(shadowApp.getNextStartedActivity())
                + "; popup finishing " + popup.get().isFinishing());

        Example.say("push: the notice is tapped");
        // The tap starts the same intent the notification's PendingIntent holds, the one posted
        // under id 7 above.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class, tap).setup().get();
        Example.say("push: tap -> started " + describe(shadowApp.getNextStartedActivity())
                + "; launcher finishing " + launcher.isFinishing());

        Example.say("push: a second popup closed with Back");
        // The second popup is built from the same intent as the first.
        popup = Robolectric.buildActivity(CyPushNotificationDialogActivity.class, dialogIntent).setup();
        dialog = ShadowDialog.getLatestDialog();
        // Back is sent as a down event followed by an up event, the pair a real key press
        // delivers.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        Example.say("push: Back -> started " + describe(shadowApp.getNextStartedActivity())
                + "; popup showing " + dialog.isShowing() + ", finishing " + popup.get().isFinishing());

        Example.say("push: pushed notice, platform intent " + PushBaseIntentService.ACTION_RECEIVE);
        Intent pushed = new Intent(app, CyPushNotificationsService.class).setAction(PushBaseIntentService.ACTION_RECEIVE)
                .putExtra("envelop", "{\"message\":\"A new event has begun\",\"id\":\"p-9\",\"thumbnail\":\"\"}");
        // The service is started directly with the platform's receive action. The intent it starts
        // in turn is then handled by startService.
        Robolectric.buildService(CyPushNotificationsService.class, pushed).create().startCommand(0, 1);
        // The pushed envelop carries no notification_id, so id 0 is the one checked.
        startService(app, shadowApp, 0);
        Example.say("push: started activity " + describe(shadowApp.getNextStartedActivity()));

        Intent registration = new Intent(app, CyPushNotificationsService.class)
                .setAction(PushBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42");
        Robolectric.buildService(CyPushNotificationsService.class, registration).create().startCommand(0, 2);
        // The whole PREFERENCES file is printed, which is where CyPushAPI.onRegistered keeps the
        // id under registration_id.
        Example.say("push: registration for sender " + CyPushAPI.getSenderId(app) + " -> kept on the device: "
                + app.getSharedPreferences(CyPushAPI.PREFERENCES, Context.MODE_PRIVATE).getAll());

        Example.say("push: local notice at 23:00, in quiet hours");
        atLocalTime(23);
        app.sendBroadcast(new Intent(NotificationActions.LOCAL).putExtra("envelop", "{\"message\":\"Good night\",\"notification_id\":8}"));
        startService(app, shadowApp, 8);
        // Local time goes back to midday so the cases that follow are not in quiet hours.
        atLocalTime(12);

        Example.say("push: local notice whose envelop does not parse");
        app.sendBroadcast(new Intent(NotificationActions.LOCAL).putExtra("envelop", "not json"));
        startService(app, shadowApp, 0);

        app.sendBroadcast(new Intent("jp.co.zenvanex.sdk.other").putExtra("envelop", "{\"message\":\"x\"}"));
        ShadowLooper.idleMainLooper();
        // The check peeks without taking the intent off the queue. Earlier services have all been
        // taken, so a non-null result could only come from this broadcast.
        Example.say("push: broadcast of another action -> service started: " + (shadowApp.peekNextStartedService() != null));

        Example.say("push: recorded on the device (" + AnalyticsTracker.RECORD_FILE + "):");
        // openFileOutput writes under getFilesDir, so the file read here is the one
        // AnalyticsTracker appends to.
        for (String line : Files.readAllLines(new File(app.getFilesDir(), AnalyticsTracker.RECORD_FILE).toPath())) {
            Example.say("push:   " + line);
        }
        // This puts back the zone saved at the start, undoing every atLocalTime call.
        TimeZone.setDefault(zone);
    }

    /** Runs the service as Android would for the next intent started on it; prints the notice posted under the id. */
    private static Notification startService(Context app, ShadowApplication shadowApp, int id) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowApp.getNextStartedService();
        Example.say("push: service started with " + intent.getAction() + " " + intent.getStringExtra("envelop"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification before = shadowOf(manager).getNotification(id);
        Robolectric.buildService(CyPushNotificationsService.class, intent).create().startCommand(0, 1);
        Notification notification = shadowOf(manager).getNotification(id);
        // The notification is compared by identity with what was there before. Both being null, or
        // the same object, means nothing new was posted under the id.
        if (notification == before) {
            Example.say("push: no notification posted");
            return null;
        }
        Example.say("push: notification id " + id + ": title '" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "', text '" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "', big text '" + notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
                + "', tap -> " + describe(shadowOf(notification.contentIntent).getSavedIntent()));
        return notification;
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "nothing";
        }
        // The component's class name is used when the intent has one. Otherwise the intent's own
        // string form is printed.
        StringBuilder text = new StringBuilder(intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            text.append(" extras {");
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
            text.append(" }");
        }
        return text.toString();
    }

    private static int id(Context app, String name) {
        // Popup views are looked up by a name prefixed with
        // jp_co_zenvanex_sdk_notification_popup_, so "title" becomes
        // jp_co_zenvanex_sdk_notification_popup_title.
        return app.getResources().getIdentifier("jp_co_zenvanex_sdk_notification_popup_" + name, "id", app.getPackageName());
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(dialog.getContext(), name))).getText().toString();
    }

    /** Sets the default time zone so that local time is now the hour given. */
    static void atLocalTime(int hour) {
        // now is the number of milliseconds since midnight UTC. The offset is hour plus half an
        // hour minus now, so local time becomes hour:30. For example, at 03:00 UTC (10,800,000)
        // with hour 12 the offset is 43,200,000 + 1,800,000 − 10,800,000 = 34,200,000, giving
        // 12:30. The extra half hour keeps later reads in that same hour for up to thirty minutes.
        long now = System.currentTimeMillis() % (24L * 3600 * 1000);
        TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600 * 1000L + 30 * 60 * 1000L - now), "local"));
    }
}
