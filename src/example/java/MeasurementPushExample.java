/*
 * Plays the platform's side of measurement push. It builds PushRemoteListerService with
 * Robolectric, hands it data bundles as RemoteMessages on a separate thread, and changes the
 * process importance ActivityManager reports so the foreground and background callback paths are
 * both reached. Notifications are read back from the NotificationManager shadow, filtered by
 * channel, together with the intent saved in each tap PendingIntent. A new token and a token
 * refresh, which starts the registration service, each produce a request. The answer to each
 * request lands in the callback block, and await polls for it. The app callback is cleared and the
 * library torn down at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushInternal;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteInstanceIDListerService;
import jp.zenvanex.omotenashi.push.PushRemoteListerService;
import jp.zenvanex.omotenashi.push.PushRemoteRegistrationIntentService;
import measurementapi.MeasurementApiServer;
import org.robolectric.Robolectric;

/**
 * Measurement push (jp.zenvanex.omotenashi.push): data messages and tokens delivered to the
 * services as the messaging platform does, on a worker thread; prints the app callback's calls,
 * the notification and its tap intent, and the token events at the stand-in measurement server.
 */
class MeasurementPushExample {

    static void run(Activity host) throws Exception {
        Context app = host.getApplicationContext();
        MeasurementApiServer.start();
        MeasurementApiServer.clear();
        Omotenashi.setUp(app);
        Omotenashi.sendConversion("AV-20240501-0002"); // events wait for the AppViewer id
        List<String> answered = new CopyOnWriteArrayList<>();
        Omotenashi.setCallbackBlock(r -> answered.add(r.getRequestType() + " success=" + r.getIsSuceess()));
        // the app registers its callback
        List<PushRemoteDataModel> heard = new CopyOnWriteArrayList<>();
        // Registered on the shared PushInternal instance before any message arrives. It is set
        // back to null at the end so later code does not reach this callback.
        PushInternal.getInstance().setCallback(new PushCallback() {
            @Override
            public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel data) {
                heard.add(data);
                Example.say("measurement push: callback in foreground " + describe(data));
            }

            @Override
            public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel data) {
                heard.add(data);
                Example.say("measurement push: callback in background " + describe(data));
            }
        });
        PushRemoteListerService messaging = Robolectric.buildService(PushRemoteListerService.class).create().get();

        // 1. data messages, the app in foreground, then in background
        String message = "{\"id\":\"m-100\",\"title\":\"Event\",\"body\":\"The spring event has begun\"}";
        // Sent before setForeground is called, so the process list is still the ActivityManager
        // shadow's default.
        deliver(messaging, message("message", message, "extra", "{\"stage\":3}"));
        setForeground(app, false);
        deliver(messaging, message("message", message, "v2", "{\"screen\":\"event\"}", "extra", "{\"stage\":3}"));
        // One notification per message that got past the filter. The tap intent is read from the
        // PendingIntent shadow.
        for (Notification n : notifications(app)) {
            Example.say("measurement push: notification '" + n.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "' on channel " + n.getChannelId()
                    + ", tap -> " + describe(shadowOf(n.contentIntent).getSavedIntent()));
        }
        Example.say("measurement push: a message without 'message'");
        deliver(messaging, message("extra", "{\"stage\":3}"));
        Example.say("measurement push: a message whose 'v2' is not JSON");
        deliver(messaging, message("message", message, "v2", "screen=event"));
        Example.say("measurement push: callbacks heard " + heard.size() + ", notifications "
                + notifications(app).size() + " (the last two messages were dropped)");
        // Restores the foreground state for the token steps and for any code run later.
        setForeground(app, true);

        // 2. a new token
        String token = InstanceID.getInstance(app).getToken("987654321098", "FCM", null);
        Example.say("measurement push: onNewToken " + token);
        // Run on a worker like the message delivery. The wait is for the first answer in the
        // callback block.
        onWorker(() -> messaging.onNewToken(token));
        await(() -> answered.size() == 1);

        // 3. a token refresh starts the registration service, which fetches the token for FCM_SENDER_ID
        Robolectric.buildService(PushRemoteInstanceIDListerService.class).create().get().onTokenRefresh();
        // The first service the application was asked to start. If onTokenRefresh started none,
        // this is null and getComponent throws.
        Intent started = shadowOf(host.getApplication()).getNextStartedService();
        Example.say("measurement push: onTokenRefresh started " + started.getComponent().getClassName()
                + "; the token for FCM_SENDER_ID 123456789012 is "
                + InstanceID.getInstance(app).getToken("123456789012", "GCM", null));
        // Builds the service with that intent and runs onCreate and then onStartCommand with flags
        // 0 and start id 1.
        Robolectric.buildService(PushRemoteRegistrationIntentService.class, started).create().startCommand(0, 1);
        await(() -> answered.size() == 2);
        Example.say("measurement push: answered " + answered);
        for (MeasurementApiServer.Received r : MeasurementApiServer.received()) {
            Example.say("measurement push: server received " + r);
        }
        PushInternal.getInstance().setCallback(null);
        Omotenashi.tearDown();
    }

    /** The notifications posted on this library's channel. */
    private static List<Notification> notifications(Context app) {
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Filtering by channel keeps out notifications other code posted in the same
            // application.
            if ("omotenashi_push".equals(n.getChannelId())) {
                posted.add(n);
            }
        }
        return posted;
    }

    private static Bundle message(String... keysAndValues) {
        Bundle data = new Bundle();
        // Reads keys and values in pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and an empty list gives an empty bundle.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** Hands the message to the service on a worker thread, as the platform does, then lets the main looper run. */
    private static void deliver(PushRemoteListerService service, Bundle data) throws InterruptedException {
        Example.say("measurement push: onMessageReceived " + data);
        // join returns only after onMessageReceived finishes. The drain afterwards runs whatever
        // the service posted to the main looper.
        onWorker(() -> service.onMessageReceived(new RemoteMessage(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void onWorker(Runnable job) throws InterruptedException {
        Thread worker = new Thread(job, "messaging");
        worker.start();
        // An exception in the job goes to the worker's uncaught handler, not to this caller, and
        // the caller returns normally.
        worker.join();
    }

    /** What Android reports of the app's process: shown to the user, or cached in the background. */
    private static void setForeground(Context app, boolean foreground) {
        // The process list is replaced with only this app's process. FOREGROUND and CACHED are the
        // two importances the push callback tells apart.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> processes = Collections.singletonList(process);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        Example.say("measurement push: the app is now in " + (foreground ? "foreground" : "background"));
    }

    private static String describe(PushRemoteDataModel data) {
        return "id=" + data.getId() + " title=" + data.getTitle() + " body=" + data.getBody()
                + " v2=" + data.getV2() + " extra=" + data.getExtra();
    }

    private static String describe(Intent intent) {
        // Needs an explicit intent with extras. A null component or null extras throws
        // NullPointerException.
        StringBuilder text = new StringBuilder(intent.getComponent().getClassName())
                .append(" action ").append(intent.getAction()).append(" extras {");
        for (String key : intent.getExtras().keySet()) {
            text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
        }
        return text.append(" }").toString();
    }

    /** Lets the main looper deliver results until done holds (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make 10 s. The final drain runs callbacks from the request that met
        // the condition.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
