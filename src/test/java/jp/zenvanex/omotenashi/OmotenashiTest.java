/*
 * Robolectric tests of the Omotenashi facade against the local MeasurementApiServer, covering set
 * up and tear down, settings read from the manifest, session and push requests, retries, the debug
 * callback and referrer storage. setUp starts and clears the server with no reply delay, sets up
 * the facade and empties the RetryQueue singleton, so each test begins with no recorded requests
 * and no queued retries. Requests complete on other threads, so tests wait with await, which polls
 * a condition while draining the main looper, and with awaitReceived, which waits for the nth
 * recorded request. tearDown turns debug mode off and tears down only if the test left the facade
 * set up.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valvirio.Android_dqmsuperlight.CustomReceiver;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.zenvanex.omotenashi.http.ReadTimeout;
import measurementapi.MeasurementApiServer;
import measurementapi.MeasurementApiServer.Received;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OmotenashiTest {
  /**
   * Server URL expected from the app's settings in normal mode; debug mode inserts /stg before
   * /api.
   */
  private static final String SERVER = "http://127.0.0.1:18181/api/v1";
  private Application app;

  @Before
  public void setUp() throws Exception {
    MeasurementApiServer.start();
    MeasurementApiServer.clear();
    MeasurementApiServer.setDelayMsec(0);
    app = RuntimeEnvironment.getApplication();
    Omotenashi.setUp(app);
    // dequeue returns null once the queue is empty, so this loop drains retries left by earlier
    // tests.
    while (RetryQueue.getInstance().dequeue() != null) {
      // start from an empty queue
    }
  }

  @After
  public void tearDown() {
    Omotenashi.setDebugMode(false);
    // Some tests end already torn down, and a second tearDown throws IllegalStateException.
    if (Component.isInitialized()) {
      Omotenashi.tearDown();
    }
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls for up to 400 rounds of 25 ms, about 10 seconds, then idles once more so callbacks
    // posted by the last result run before the check.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", done.getAsBoolean());
  }

  private static Received awaitReceived(int n) throws InterruptedException {
    // n is 1-based: the nth recorded request sits at index n - 1.
    await(() -> MeasurementApiServer.received().size() >= n);
    return MeasurementApiServer.received().get(n - 1);
  }

  @Test
  public void setUpAndSettings() {
    // Once the facade is torn down, both getServerUrl and a second tearDown throw
    // IllegalStateException.
    Omotenashi.tearDown();
    try {
      Omotenashi.getServerUrl();
      fail();
    } catch (IllegalStateException expected) {
    }
    try {
      Omotenashi.tearDown();
      fail();
    } catch (IllegalStateException expected) {
    }
    Omotenashi.sendUidAndToken("JP", "token", false, null); // returns quietly before setUp

    Omotenashi.setUp(app);
    Omotenashi.setUp(app); // a second setUp only returns
    assertEquals(SERVER, Omotenashi.getServerUrl());
    Omotenashi.setDebugMode(true);
    assertEquals("http://127.0.0.1:18181/stg/api/v1", Omotenashi.getServerUrl());
    Omotenashi.setDebugMode(false);
  }

  @Test
  public void manifestWithoutMetaDataFails() throws Exception {
    // A package with an ApplicationInfo but no meta-data, whose name the wrapped context reports
    // as its own.
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.nometadata";
    other.applicationInfo = new ApplicationInfo();
    other.applicationInfo.packageName = other.packageName;
    shadowOf(app.getPackageManager()).installPackage(other);
    // DefaultConfig keeps app info in a static field; it is cleared after setUp so getServerUrl
    // reads the info afresh, and cleared again in finally so later tests read the real package.
    Field cachedInfo = DefaultConfig.class.getDeclaredField("mCachedInfo");
    cachedInfo.setAccessible(true);
    Omotenashi.tearDown();
    Omotenashi.setUp(new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.example.nometadata";
      }
    });
    cachedInfo.set(null, null);
    try {
      Omotenashi.getServerUrl();
      fail();
    } catch (InvalidSettingException expected) {
      assertTrue(expected.getMessage().contains("<meta-data> is missing"));
    } finally {
      cachedInfo.set(null, null);
    }
  }

  @Test
  public void sessionWaitsForAppViewerIdAndPosts() throws Exception {
    // With requests disabled the session call is dropped, and it is never sent later.
    Omotenashi.setRequestEnabled(false);
    Omotenashi.sendSession();
    Omotenashi.setRequestEnabled(true);

    // Sent with requests enabled but no app viewer id yet, so it waits: nothing reaches the server
    // within 300 ms.
    Omotenashi.sendSession();
    Thread.sleep(300);
    assertEquals(0, MeasurementApiServer.received().size());
    // Storing the viewer id releases the waiting session, which then posts with that id.
    Omotenashi.sendConversion("AV-1");
    Received session = awaitReceived(1);
    Thread.sleep(300);
    assertEquals(1, MeasurementApiServer.received().size()); // the disabled one was never sent

    assertEquals("/api/v1/Session", session.path);
    assertEquals("SUCCESS", session.status);
    assertEquals("game", session.query.get("APP_ID"));
    assertEquals("AV-1", session.query.get("APP_VIEWER_ID"));
    // A first attempt carries RETRY_COUNT 0.
    assertEquals("0", session.query.get("RETRY_COUNT"));
    assertEquals("game-app-salt", session.headers.get("App-salt"));
    assertEquals("production", session.headers.get("Environment-mode"));
    assertEquals(SERVER, session.headers.get("Server-url"));
    assertEquals("AV-1", session.form.get("APP_VIEWER_ID"));
    assertEquals("Android", session.form.get("OS"));
    // DEVICE_INFO is checked only by its length.
    assertEquals(64, session.form.get("DEVICE_INFO").length());
  }

  @Test
  public void appViewerIdIsStoredAndDeleted() {
    // While requests are disabled, sendConversion stores nothing, so the id stays empty.
    Omotenashi.setRequestEnabled(false);
    Omotenashi.sendConversion("AV-off");
    assertEquals("", Omotenashi.getAppViewerId());
    Omotenashi.setRequestEnabled(true);
    Omotenashi.sendConversion("AV-2");
    assertEquals("AV-2", Omotenashi.getAppViewerId());
    Omotenashi.deleteAppViewerId();
    assertEquals("", Omotenashi.getAppViewerId());
  }

  @Test
  public void pushEventsReachTheServerAndTheListener() throws Exception {
    Omotenashi.sendConversion("AV-3");
    List<String> heard = new CopyOnWriteArrayList<>();
    // The listener is told whether the request succeeded.
    Omotenashi.sendIsEnablePush(true, false, ok -> heard.add("push " + ok));
    awaitReceived(1);
    // The launch request carries the notification id as LABEL and the JSON as SKU, both checked
    // below.
    Omotenashi.sendLaunchFromNotification("n-1", "home", new JSONObject().put("k", "v"));
    awaitReceived(2);
    Omotenashi.sendUidAndToken("JP", "tok", false, ok -> heard.add("token " + ok));
    // An empty token sends nothing and never calls its listener: three requests arrive, and the
    // list ends with two entries.
    Omotenashi.sendUidAndToken("JP", "", false, ok -> heard.add("empty " + ok));
    Received token = awaitReceived(3);
    await(() -> heard.size() == 2);

    Received push = MeasurementApiServer.received().get(0);
    Received launch = MeasurementApiServer.received().get(1);
    assertEquals("10003", push.form.get("EVENT_ID"));
    assertEquals("10003", push.query.get("EVENT_ID"));
    assertEquals("IsEnabledPush", push.form.get("ACTION"));
    // Push enabled as true is sent as ITEM_NAME ON.
    assertEquals("ON", push.form.get("ITEM_NAME"));
    assertEquals("10001", launch.form.get("EVENT_ID"));
    assertEquals("n-1", launch.form.get("LABEL"));
    assertEquals("{\"k\":\"v\"}", launch.form.get("SKU"));
    assertEquals("10002", token.form.get("EVENT_ID"));
    assertEquals("PushDeviceTokenReceived", token.form.get("ACTION"));
    assertEquals("JP", token.form.get("ORDER_ID"));
    assertEquals("tok", token.form.get("ITEM_NAME"));
    assertEquals("[push true, token true]", heard.toString());

    // a request that fails (the server answers after the read timeout) is heard as false
    MeasurementApiServer.setDelayMsec(ReadTimeout.LONG.getTimeoutMsec() + 500);
    Omotenashi.sendIsEnablePush(false, false, ok -> heard.add("slow " + ok));
    await(() -> heard.size() == 3);
    assertEquals("slow false", heard.get(2));
    assertEquals(3 + 1, MeasurementApiServer.received().size());
  }

  @Test
  public void timedOutRequestIsQueuedAndSentAgain() throws Exception {
    Omotenashi.sendConversion("AV-4");
    // A delay just over the normal timeout makes the session fail on the client while the server
    // records it, and the failed request goes into the retry queue.
    MeasurementApiServer.setDelayMsec(ReadTimeout.NORMAL.getTimeoutMsec() + 500);
    Omotenashi.sendSession();
    Received first = awaitReceived(1);
    await(() -> RetryQueue.getInstance().count() == 1);
    MeasurementApiServer.setDelayMsec(0);
    Thread.sleep(1000); // the next request has a later event date

    // After this request, the queued session is sent again and arrives third, behind it.
    Omotenashi.sendIsEnablePush(true, false, null);
    Received retried = awaitReceived(3);
    assertEquals("/api/v1/Session", retried.path);
    assertEquals("1", retried.query.get("RETRY_COUNT"));
    assertEquals("1", retried.headers.get("Retry-count"));
    // it keeps the event date it was queued with, older than that of the request sent after it
    String queuedDate = retried.query.get("EVENT_DATE");
    assertEquals(queuedDate, retried.headers.get("Event-date"));
    assertTrue(queuedDate.compareTo(MeasurementApiServer.received().get(1).query.get("EVENT_DATE")) < 0);
    // The form body is resent unchanged.
    assertEquals(first.form, retried.form);
    // A successful retry empties the queue.
    await(() -> RetryQueue.getInstance().count() == 0);

    // the retry count is raised each time, and a request at the limit of 5 is dropped
    OmotenashiApiTask task = new OmotenashiApiTask(new RetryApiRequest(SERVER + "/Session", "d", 0, ""), true, ReadTimeout.NORMAL);
    task.prepareForRetry(new RetryApiRequest(SERVER + "/Session", "d", 4, "A=1"));
    task.prepareForRetry(new RetryApiRequest(SERVER + "/Session", "d", 5, "A=2"));
    // Worked through: the A=1 request at count 4 is queued with count 5, while the A=2 request
    // already at 5 is not queued, leaving one entry.
    assertEquals(1, RetryQueue.getInstance().count());
    RetryData kept = RetryQueue.getInstance().dequeue();
    assertEquals(5, kept.getCount());
    assertEquals("A=1", kept.getBody());
  }

  @Test
  public void debugCallbackGetsEachRequestTyped() throws Exception {
    List<RequestResponse> results = new CopyOnWriteArrayList<>();
    // The callback receives one RequestResponse per answered request, in order.
    Omotenashi.setCallbackBlock(results::add);
    Omotenashi.sendConversion("AV-5");
    // The viewer id is already stored at this point, so the session posts at once.
    Omotenashi.sendSession();
    await(() -> results.size() == 1);
    // A null JSON extra still sends the launch request.
    Omotenashi.sendLaunchFromNotification("n-2", "home", null);
    await(() -> results.size() == 2);
    Omotenashi.sendUidAndToken("JP", "tok", false, null);
    await(() -> results.size() == 3);

    assertEquals(RequestResponse.RequestType.SESSION, results.get(0).getRequestType());
    assertTrue(results.get(0).getIsSuceess());
    assertEquals(200, results.get(0).getResponseCode());
    assertEquals("AV-5", results.get(0).getBody().getString("APP_VIEWER_ID"));
    assertEquals(RequestResponse.RequestType.LAUNCH_FROM_PUSH, results.get(1).getRequestType());
    assertEquals(RequestResponse.RequestType.DEVICE_TOKEN_RECEIVED, results.get(2).getRequestType());

    // an error status with no body reaches the callback too
    HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    gone.createContext("/", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    gone.start();
    try {
      RetryApiRequest request = new RetryApiRequest("http://127.0.0.1:" + gone.getAddress().getPort() + "/api/v1/Session", "d", 0, "");
      // Sent directly through RetryApiRequest, with retry disabled on the task.
      request.doSend(new OmotenashiApiTask(request, false, ReadTimeout.NORMAL), false);
      await(() -> results.size() == 4);
      assertEquals(404, results.get(3).getResponseCode());
    } finally {
      gone.stop(0);
    }

    // Past the long timeout there is no HTTP status, so the callback reports failure with response
    // code -1.
    MeasurementApiServer.setDelayMsec(ReadTimeout.LONG.getTimeoutMsec() + 500);
    Omotenashi.sendIsEnablePush(true, false, null);
    await(() -> results.size() == 5);
    assertEquals(RequestResponse.RequestType.IS_ENABLED_PUSH, results.get(4).getRequestType());
    assertFalse(results.get(4).getIsSuceess());
    assertEquals(-1, results.get(4).getResponseCode());
  }

  @Test
  public void referrerBroadcastIsStored() {
    // An INSTALL_REFERRER broadcast whose referrer string the receiver stores in
    // ReferrerPreference's shared preferences.
    new CustomReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source=store"));
    assertEquals("utm_source=store", app.getSharedPreferences(ReferrerPreference.PREFERENCE_NAME,
        Context.MODE_PRIVATE).getString(ReferrerPreference.REFERRER_KEY, null));
  }
}
