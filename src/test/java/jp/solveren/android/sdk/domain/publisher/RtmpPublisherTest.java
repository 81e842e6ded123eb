/*
 * Drives RtmpPublisher against a loopback ServerSocket and checks both the bytes it writes and the
 * listener events it fires. The server side reads a text line for connect and one for publish,
 * then the FLV header, then 11-byte tag headers. Events collects callbacks from the publisher's
 * threads into a queue that await consumes on the test thread. Both tests depend on the
 * publisher's single-permit semaphore: a start holds the permit until its session stops, so a
 * later start waits until then, and awaitPermit polls for the permit before each new start.
 */
package jp.solveren.android.sdk.domain.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {

    /** Records each event with the name of the thread it came on. */
    static final class Events implements RtmpEvents.RtmpEventListener {
        /**
         * Filled from the publisher's threads, read only by await on the test thread.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Events polled but not yet awaited. await may pass over other events to reach the one it
         * wants, and they stay here for a later await, so events can be awaited in any order.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Synchronized because the publisher's threads append while the test thread reads entries.
         */
        final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

        private void add(String event) {
            // The thread name is recorded before the event is queued, so by the time await sees
            // the event its thread is already listed.
            threads.add(Thread.currentThread().getName());
            queue.add(event);
        }

        void await(String event) throws InterruptedException {
            // First checks whether an earlier poll already stored the event; only if it did not,
            // polls for more.
            while (!seen.remove(event)) {
                // Each missing event gets up to 5 s of polling before the test fails and names
                // everything seen so far.
                String next = queue.poll(5, TimeUnit.SECONDS);
                if (next == null) {
                    fail("no " + event + " after " + seen);
                }
                seen.add(next);
            }
        }

        @Override public void onConnect() { add("connect"); }
        @Override public void onStatusChangedOk() { add("ok"); }
        @Override public void onStatusChangedBusy() { add("busy"); }
        @Override public void onStatusChangedNeedRetry() { add("retry"); }
        @Override public void onStopped() { add("stopped"); }
        @Override public void onErrorRejected() { add("rejected"); }
        @Override public void onErrorInvalidTicket() { add("ticket"); }
        @Override public void onErrorUnknown() { add("unknown"); }
    }

    /**
     * Reads one newline-ended line byte by byte, turning each byte into one char and leaving out
     * the newline.
     */
    private static String line(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            text.append((char) c);
        }
        return text.toString();
    }

    private static void awaitPermit(RtmpPublisher publisher) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about 5 s, and then returns whether or not the
        // permit is back; a later start or assert shows the outcome.
        for (int i = 0; i < 500 && publisher.semaphore.availablePermits() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void publishesToTheServerAndReportsEachEvent() throws Exception {
        RtmpPublisher publisher = new RtmpPublisher();
        Events events = new Events();
        // Port 0 picks a free port; the backlog of 1 is enough because there is only a single
        // publisher.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/abc?x=1";
            // 8000 bits per second: the stand-in may send 1000 bytes a second before it is busy.
            publisher.start2(url, "ticket", 8000, events);
            // Blocks until start2 has opened its connection.
            Socket client = server.accept();
            DataInputStream in = new DataInputStream(client.getInputStream());
            assertEquals("connect " + url, line(in));
            // The publish line carries the URL path without its leading slash, the query kept,
            // then the ticket.
            assertEquals("publish live/abc?x=1 ticket", line(in));
            // Thirteen bytes: the 9-byte FLV file header plus the first 4-byte previous-tag-size.
            in.readFully(new byte[13]); // FLV header
            events.await("connect");
            events.await("ok");
            // The first callback came on a thread other than the test thread.
            assertNotEquals(Thread.currentThread().getName(), events.threads.get(0));

            publisher.sendAacFrame(new byte[600], 1500);
            byte[] tag = new byte[11];
            in.readFully(tag);
            // Tag type 8 is FLV audio.
            assertEquals(8, tag[0]);
            // Data size is big-endian over three bytes: the 600 payload bytes plus 2, the AAC
            // tag's format byte and packet-type byte.
            assertEquals(602, ((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff));
            // The low 24 bits of the timestamp in milliseconds, here 1500.
            assertEquals(1500, ((tag[4] & 0xff) << 16) | ((tag[5] & 0xff) << 8) | (tag[6] & 0xff));
            // At 1000 bytes a second, the 600-byte frame alone fires no busy event.
            assertTrue(events.queue.isEmpty());
            publisher.sendAvcFrame(new byte[1200], true, 1520); // over the rate alone
            events.await("busy");

            // With the peer gone, the publisher's later writes can fail.
            client.close();
            // One write may still land in the socket buffer, so small frames go out every 20 ms,
            // up to 50 times, about 1 s, until retry is seen.
            for (int i = 0; i < 50 && !events.queue.contains("retry"); i++) {
                publisher.sendAacFrame(new byte[10], 1600 + i);
                Thread.sleep(20);
            }
            events.await("retry");
            publisher.close2();
            events.await("stopped");
        }

        // The permit came back with the stop, so these starts do not block.
        awaitPermit(publisher);
        // Nothing listens on port 1, yet the empty ticket is what gets reported.
        publisher.start2("rtmp://127.0.0.1:1/live/x", "", 8000, events);
        events.await("ticket");
        awaitPermit(publisher);
        publisher.close2(); // no session: only the stop is reported
        events.await("stopped");

        int closedPort;
        // The port is freed when the try block closes the socket, so nothing listens on it when
        // the start connects, and the start reports rejected.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = gone.getLocalPort();
        }
        publisher.start2("rtmp://127.0.0.1:" + closedPort + "/live/x", "ticket", 8000, events);
        events.await("rejected");
        awaitPermit(publisher);
        // A URL with no host is reported as unknown, not rejected.
        publisher.start2("rtmp:///live/x", "ticket", 8000, events);
        events.await("unknown");
        awaitPermit(publisher);
        publisher.start2("rtmp://127.0.0.1:" + closedPort, "ticket", 8000, events); // no path
        events.await("rejected");
        awaitPermit(publisher);
        // After every start has ended, the single permit is free again.
        assertEquals(1, publisher.semaphore.availablePermits());
    }

    @Test
    public void aStartWaitsForTheSessionBeforeItWhichCanStillBeClosed() throws Exception {
        RtmpPublisher publisher = new RtmpPublisher();
        Events events = new Events();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            publisher.start2("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/a", "ticket", 8000, events);
            Socket client = server.accept();
            events.await("connect");
            // start2 runs on its own thread because it blocks while the first session holds the
            // permit.
            Thread second = new Thread(() -> publisher.start2("rtmp://127.0.0.1:1/live/b", "", 8000, events));
            second.start();
            Thread.sleep(200); // the second start waits for the permit
            // close2 also runs on its own thread so that a join with a timeout can tell whether it
            // blocked behind the waiting start.
            Thread close = new Thread(publisher::close2);
            close.start();
            close.join(5000);
            assertFalse("close2 is blocked", close.isAlive());
            events.await("stopped");
            // Arrives only after stopped, so the second start went on once the first session had
            // ended.
            events.await("ticket"); // the second session ran once the first had ended
            second.join(5000);
            client.close();
        }
    }
}
