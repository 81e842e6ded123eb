/*
 * Runs the Omotenashi measurement calls in numbered stages against a local MeasurementApiServer.
 * The stages are setup and URL checks, a disabled phase, a session released by the conversion,
 * push events, a timeout that fills the retry queue and its later resend, and referrer broadcasts.
 * Requests finish asynchronously, so each stage polls the server's received list with await, which
 * also drains Robolectric's main looper so callbacks posted there run. The retry queue and the
 * referrer are read straight from the SQLite database and the shared preferences the library
 * writes. The server is cleared first so indexes into received() count from this run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import jp.zenvanex.omotenashi.Omotenashi;
import jp.zenvanex.omotenashi.ReferrerReceiver;
import measurementapi.MeasurementApiServer;
import org.json.JSONObject;

/**
 * Measurement (jp.zenvanex.omotenashi): drives Omotenashi as the game does, and the referrer
 * broadcasts as Android delivers them, against the stand-in API server; prints what the server
 * received, the stored ids and the retry queue.
 */
class MeasurementExample {

    static void run(Activity host) throws Exception {
        MeasurementApiServer.start();
        MeasurementApiServer.clear();
        Context context = host.getApplicationContext();

        // 1. setup and settings
        try {
            // Before setUp this is expected to throw IllegalStateException. If it does not throw,
            // nothing is printed.
            Omotenashi.getServerUrl();
        } catch (IllegalStateException e) {
            Example.say("measurement: getServerUrl before setUp throws: " + e.getMessage());
        }
        Omotenashi.setUp(context);
        Example.say("measurement: SDK " + Omotenashi.getSdkVersion() + " edition " + Omotenashi.getSdkEdition()
                + ", server " + Omotenashi.getServerUrl());
        // Debug mode is switched on only to print its server URL, then off again so the later
        // requests use the normal one.
        Omotenashi.setDebugMode(true);
        Example.say("measurement: debug mode server " + Omotenashi.getServerUrl());
        Omotenashi.setDebugMode(false);
        Omotenashi.setCallbackBlock(r -> Example.say("measurement: debug callback " + r.getRequestType()
                + " endpoint=" + r.getEndpoint() + " success=" + r.getIsSuceess() + " code=" + r.getResponseCode()));

        // 2, 3. with requests disabled nothing is sent or stored
        Omotenashi.setRequestEnabled(false);
        Omotenashi.sendConversion("AV-disabled");
        Omotenashi.sendSession();
        // Printed while requests are still disabled, to show the AppViewer id that is stored and
        // the number of requests the server has received.
        Example.say("measurement: requests enabled=" + Omotenashi.isRequestEnabled() + ", AppViewer id='"
                + Omotenashi.getAppViewerId() + "', server received " + MeasurementApiServer.received().size());
        Omotenashi.setRequestEnabled(true);

        // 2, 3. conversion id, then the session that waited for it
        Omotenashi.sendSession();
        // The pause puts the session call clearly before the conversion that supplies the id it
        // waits for.
        Thread.sleep(200);
        Omotenashi.sendConversion("AV-20240501-0001");
        Example.say("measurement: stored AppViewer id " + Omotenashi.getAppViewerId());
        // Waits for the first request to reach the server, then prints it from index 0.
        await(() -> MeasurementApiServer.received().size() == 1);
        printReceived(0);

        // 4. push events
        List<String> results = new CopyOnWriteArrayList<>();
        Omotenashi.sendIsEnablePush(true, false, ok -> results.add("IsEnabledPush " + ok));
        Omotenashi.sendLaunchFromNotification("notice-7", "event-screen", new JSONObject().put("campaign", "spring"));
        Omotenashi.sendUidAndToken("JP", "push-token-abc", false, ok -> results.add("DeviceToken " + ok));
        Omotenashi.sendUidAndToken("JP", "", false, ok -> results.add("empty token " + ok));
        // Three push requests bring the server to 1 + 3 = 4. The listener count stops at 2 because
        // the empty-token listener is never called.
        await(() -> results.size() == 2 && MeasurementApiServer.received().size() == 4);
        printReceived(1);
        Example.say("measurement: push event listeners heard " + results + " (empty token cancelled)");

        // 5. retry: the server is slower than the read timeout, the request is queued ...
        int before = MeasurementApiServer.received().size();
        // 1500 ms is longer than the read timeout, so the session times out and goes into the
        // retry queue. The wait is for its row, with count=1 matched as text in the formatted row.
        MeasurementApiServer.setDelayMsec(1500);
        Omotenashi.sendSession();
        await(() -> queue(context).contains("count=1"));
        MeasurementApiServer.setDelayMsec(0);
        Example.say("measurement: retry queue after a timeout: " + queue(context));
        // ... and sent again after the next request that completes
        Omotenashi.sendIsEnablePush(false, false, null);
        // Three more requests are counted from the timed-out session, the new push flag and the
        // resend from the queue.
        await(() -> MeasurementApiServer.received().size() == before + 3);
        printReceived(before);
        Example.say("measurement: retry queue now: " + queue(context));

        // 7. referrer: the store's broadcast reaches CustomReceiver, which forwards it to ReferrerReceiver
        host.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(host.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_campaign=launch"));
        shadowOf(Looper.getMainLooper()).idle();
        Example.say("measurement: referrer stored through CustomReceiver: " + referrer(context));
        // An explicit component intent goes straight to ReferrerReceiver and overwrites the stored
        // value.
        host.sendBroadcast(new Intent(host, ReferrerReceiver.class).putExtra("referrer", "utm_source=direct"));
        shadowOf(Looper.getMainLooper()).idle();
        Example.say("measurement: referrer stored by ReferrerReceiver: " + referrer(context));

        Omotenashi.deleteAppViewerId();
        Example.say("measurement: AppViewer id after deleteAppViewerId: '" + Omotenashi.getAppViewerId() + "'");
        Omotenashi.tearDown();
    }

    private static void printReceived(int from) {
        List<MeasurementApiServer.Received> all = MeasurementApiServer.received();
        for (int i = from; i < all.size(); i++) {
            Example.say("measurement: server received " + all.get(i));
        }
    }

    private static String referrer(Context context) {
        // Returns null when the library has not stored a referrer yet.
        return context.getSharedPreferences("jp.zenvanex.omotenashi", Context.MODE_PRIVATE).getString("REFERRER", null);
    }

    private static String queue(Context context) {
        // Returns "[ ]" when the database file does not exist yet. Otherwise the rows are listed
        // in id order from a read-only connection.
        StringBuilder rows = new StringBuilder("[");
        File file = context.getDatabasePath("omotenashi_retry_queue.db");
        if (!file.exists()) {
            return "[ ]";
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select id, event_date, count, url from requests order by id", null)) {
            while (c.moveToNext()) {
                rows.append(" {id=").append(c.getLong(0)).append(" event_date=").append(c.getString(1))
                        .append(" count=").append(c.getInt(2)).append(" url=").append(c.getString(3)).append('}');
            }
        } catch (SQLiteException e) {
            // the program is still creating the table
        }
        // On SQLiteException the rows appended so far are kept, so a missing table yields "[ ]".
        return rows.append(" ]").toString();
    }

    /** Lets the main looper deliver results until done holds (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make 10 s. The extra drain after the loop lets callbacks from the
        // last request run even when the condition already held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
