/*
 * Robolectric tests for the push path: a data message delivered to PushRemoteListerService, a new
 * or refreshed token, and the request each one produces. setUp starts the local
 * MeasurementApiServer, sets up Omotenashi, stores an app viewer id and installs two listeners:
 * the response callback appends request types to sent, and the push callback appends foreground or
 * background deliveries to heard. Service methods are called on a worker thread, after which the
 * main looper is drained so any work posted to it runs; network results are awaited by polling
 * sent. tearDown clears the push callback and tears Omotenashi down so the next test can set it up
 * again.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.co.zenvanex.sdk.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.AppLaunchIntentFactory;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushInternal;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteInstanceIDListerService;
import jp.zenvanex.omotenashi.push.PushRemoteListerService;
import jp.zenvanex.omotenashi.push.PushRemoteRegistrationIntentService;
import measurementapi.MeasurementApiServer;
import measurementapi.MeasurementApiServer.Received;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementPushTest {
    /**
     * Payload with id, title and body; the notification's title and text come from these fields.
     */
    private static final String MESSAGE = "{\"id\":\"m-1\",\"title\":\"Event\",\"body\":\"It has begun\"}";
    /**
     * Both lists may be written from threads other than the test thread, which reads them; hence
     * copy-on-write lists.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        MeasurementApiServer.start();
        MeasurementApiServer.clear();
        app = RuntimeEnvironment.getApplication();
        Omotenashi.setUp(app);
        // A conversion stores the app viewer id that later requests carry.
        Omotenashi.sendConversion("AV-push");
        // each send ends by opening the retry queue on another thread: it is made while set up
        RetryQueue.getInstance();
        // Each answered request appends its type; awaitReceived waits on this list.
        Omotenashi.setCallbackBlock(response -> sent.add(response.getRequestType().toString()));
        PushInternal.getInstance().setCallback(new PushCallback() {
            @Override
            public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel data) {
                // Records whether the foreground callback ran on the main thread; the test expects
                // that it did.
                heard.add("foreground " + data.getId() + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel data) {
                // A background delivery also carries the extra field, which the test checks.
                heard.add("background " + data.getId() + " " + data.getExtra());
            }
        });
    }

    @After
    public void tearDown() {
        // Clears the singleton's callback so no later test writes to these lists.
        PushInternal.getInstance().setCallback(null);
        Omotenashi.tearDown();
    }

    @Test
    public void dataMessageReachesCallbackAndNotifiesInBackground() throws Exception {
        PushRemoteListerService service = Robolectric.buildService(PushRemoteListerService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // At the default process importance the app counts as foreground: the callback fires on
        // the main thread and no notification is posted.
        deliver(service, data("message", MESSAGE));
        assertEquals("[foreground m-1 on main true]", heard.toString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Marking the process as cached makes the next message count as background.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Adds v2 and extra fields, both JSON, which must reach the tap intent unchanged.
        deliver(service, data("message", MESSAGE, "v2", "{\"screen\":\"event\"}", "extra", "{\"stage\":3}"));
        assertEquals("background m-1 {\"stage\":3}", heard.get(1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It has begun", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("omotenashi_push", notification.getChannelId());
        // The tap intent is read from the PendingIntent's shadow; it opens AppLauncherActivity
        // with the launch action and carries the id, body, v2 and extra as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("jp.co.zenvanex.sdk.launch_from_remote_notification", tap.getAction());
        assertEquals("m-1", tap.getStringExtra(AppLaunchIntentFactory.EXTRA_NOTIFICATION_ID));
        assertEquals("It has begun", tap.getStringExtra(AppLaunchIntentFactory.EXTRA_MESSAGE));
        assertEquals("{\"screen\":\"event\"}", tap.getStringExtra(AppLaunchIntentFactory.EXTRA_V2));
        assertEquals("{\"stage\":3}", tap.getStringExtra(AppLaunchIntentFactory.EXTRA_EXTRA));

        // no message, a field that is not JSON, a message without a body: each is dropped
        deliver(service, data("extra", "{\"stage\":3}"));
        deliver(service, data("message", MESSAGE, "extra", "stage=3"));
        deliver(service, data("message", "{\"id\":\"m-2\"}"));
        // Still only the two earlier deliveries were heard and one notification posted, so none of
        // the three messages reached either path.
        assertEquals(2, heard.size());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void newTokenIsSentToTheMeasurementServer() throws Exception {
        PushRemoteListerService service = Robolectric.buildService(PushRemoteListerService.class).create().get();
        // onNewToken is called off the main thread, and its request is awaited through the
        // response callback.
        onWorker(() -> service.onNewToken("token-1"));
        Received event = awaitReceived();
        assertEquals("10002", event.form.get("EVENT_ID"));
        // ORDER_ID holds the device's country, which is US in this test environment.
        assertEquals("US", event.form.get("ORDER_ID"));
        assertEquals("token-1", event.form.get("ITEM_NAME"));
    }

    @Test
    public void tokenRefreshRegistersTheTokenForTheSenderId() throws Exception {
        // Refreshing the token only starts the registration service, which is read back as the
        // next started service.
        Robolectric.buildService(PushRemoteInstanceIDListerService.class).create().get().onTokenRefresh();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushRemoteRegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // a restarted service is given a null intent and registers nothing
        PushRemoteRegistrationIntentService service =
                Robolectric.buildService(PushRemoteRegistrationIntentService.class, started).create().get();
        service.onStartCommand(null, 0, 1);
        // Only the call carrying the real intent registers a token; the count check below shows
        // the null-intent call sent nothing.
        service.onStartCommand(started, 0, 2);
        Received event = awaitReceived();
        assertEquals("10002", event.form.get("EVENT_ID"));
        // The expected token is read from InstanceID for the same sender id and scope, and the
        // service must have sent that token.
        assertEquals(InstanceID.getInstance(app).getToken("123456789012", "GCM", null), event.form.get("ITEM_NAME"));
        assertEquals("US", event.form.get("ORDER_ID")); // the device's country
        assertEquals(1, MeasurementApiServer.received().size());
    }

    /**
     * Builds a Bundle from alternating keys and values; arguments must come in pairs, because the
     * loop reads index i + 1.
     */
    private static Bundle data(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private static void deliver(PushRemoteListerService service, Bundle data) throws InterruptedException {
        // Delivers on a worker thread, then idles the main looper so callbacks and notifications
        // posted to it run before the asserts.
        onWorker(() -> service.onMessageReceived(new RemoteMessage(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the job on a new thread and joins it, so everything the job wrote is visible to the
     * test thread on return.
     */
    private static void onWorker(Runnable job) throws InterruptedException {
        Thread worker = new Thread(job);
        worker.start();
        worker.join();
    }

    /**
     * Replaces the process list that the ActivityManager shadow reports with one entry for this
     * app's package and pid, at the given importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Waits until the request was answered and returns what the server received. */
    private Received awaitReceived() throws InterruptedException {
        // Polls up to 400 times at 25 ms intervals, about 10 seconds in all, idling the main
        // looper each round so posted callbacks can run.
        BooleanSupplier done = () -> !sent.isEmpty();
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
        // sent must hold exactly one DEVICE_TOKEN_RECEIVED, so no other request was answered after
        // the callback was set.
        assertEquals("[DEVICE_TOKEN_RECEIVED]", sent.toString());
        // Returns the first request the server recorded, which the caller expects to be the token
        // request.
        return MeasurementApiServer.received().get(0);
    }
}
