/*
 * Stand-in for the live-streaming service that the SDK signs in at (a server of the service's
 * maker, not part of this project). A small HTTP server on 127.0.0.1; the SDK finds it through the
 * manifest meta-data jp.solveren.android.sdk.LIVE_SERVICE_URL. Every answer is made from the request:
 * the user is named after the client id, and is premium only after a test's own setPremium(true); a
 * signed-in user's program is made from what the publishing screen sent, with an RTMP URL on this
 * stand-in's own TCP listener and a ticket for it; viewers watch (reserving the timeshift where the
 * program has one), comment and post back-stage-pass comments, the program's broadcaster posts the
 * broadcaster's comment, and the comments and statistics are what the program was sent.
 * The TCP listener stands in for the service's RTMP ingest: it takes the "connect" and "publish"
 * lines of the SDK's native RTMP stand-in, keeps the stream when the ticket is the program's, and
 * prints each call as "[rtmp] ...".
 */
package live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class LiveStreamingService {

    public static final int PORT = 18282;

    private static HttpServer server;
    // the paid status: unpaid unless a test's own call sets it
    private static volatile boolean premium;
    private static final Set<String> signedIn = ConcurrentHashMap.newKeySet();
    private static final long PROGRAM_MILLIS = 30 * 60 * 1000L;
    private static final Map<String, Program> programs = new ConcurrentHashMap<>();
    private static final AtomicInteger programCount = new AtomicInteger();
    private static ServerSocket rtmp;

    /** A program: its broadcaster, ticket and begin, the comments it was sent, its viewers. */
    private static final class Program {
        final String broadcaster;
        final String ticket = UUID.randomUUID().toString();
        final long begin = System.currentTimeMillis();
        final boolean timeshift;
        final List<JSONObject> comments = new ArrayList<>();
        final Set<String> watchers = new HashSet<>();
        final Set<String> reservations = new HashSet<>();

        Program(String broadcaster, boolean timeshift) {
            this.broadcaster = broadcaster;
            this.timeshift = timeshift;
        }

        /** Numbers the comment, gives it its time (vpos in 1/100 s since the begin) and keeps it. */
        synchronized JSONObject add(JSONObject comment) throws JSONException {
            final long now = System.currentTimeMillis();
            comments.add(comment.put("number", comments.size() + 1).put("vpos", (now - begin) / 10).put("when_post", now));
            return comment;
        }

        synchronized JSONObject statistics() throws JSONException {
            return new JSONObject().put("watch_count", watchers.size()).put("comment_count", comments.size())
                    .put("timeshift_reservation_count", reservations.size());
        }
    }

    private LiveStreamingService() {
    }

    /**
     * Starts the server once; when the port is already served (by an earlier start), does nothing.
     */
    public static void setPremium(boolean premium) {
        LiveStreamingService.premium = premium;
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        created.createContext("/signin", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final String clientId = request.optString("client_id");
                if (clientId.isEmpty() || request.optString("client_secret").isEmpty()) {
                    return null;
                }
                signedIn.add(clientId);
                return new JSONObject()
                        .put("user_id", clientId)
                        .put("nickname", "user_" + clientId)
                        .put("premium", premium)
                        .put("thumbnail_url", base + "/usericon/" + clientId + ".jpg")
                        .put("thumbnail_small_url", base + "/usericon/s/" + clientId + ".jpg");
            }
        });
        created.createContext("/signout", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final String userId = request.optString("user_id");
                if (!signedIn.remove(userId)) {
                    return null;
                }
                return new JSONObject().put("user_id", userId).put("signed_in", false);
            }
        });
        created.createContext("/programs", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final String userId = request.optString("user_id");
                if (!signedIn.contains(userId)) {
                    return null;
                }
                final String id = "lv" + programCount.incrementAndGet();
                final Program program = new Program(userId, request.optBoolean("timeshift"));
                programs.put(id, program);
                final JSONArray tags = request.optJSONArray("tags");
                return new JSONObject()
                        .put("program_id", id)
                        .put("title", request.optString("title"))
                        .put("program_description", request.optString("description"))
                        .put("tags", tags == null ? new JSONArray() : tags)
                        .put("thumbnail_url", base + "/thumbnail/" + id + ".jpg")
                        .put("community", new JSONObject().put("community_id", "co_" + userId)
                                .put("name", userId + "'s community")
                                .put("thumbnail_url", base + "/communityicon/co_" + userId + ".jpg"))
                        .put("begin_date", program.begin)
                        .put("end_date", program.begin + PROGRAM_MILLIS)
                        .put("permitted_audience", 0)
                        .put("is_kaodashi", request.optBoolean("kaodashi"))
                        .put("is_timeshift_enabled", program.timeshift)
                        .put("statistics", program.statistics())
                        .put("rtmp_url", "rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/" + id)
                        .put("ticket", program.ticket);
            }
        });
        created.createContext("/watch", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final Program program = programs.get(request.optString("program_id"));
                if (program == null) {
                    return null;
                }
                synchronized (program) {
                    program.watchers.add(request.optString("user_id"));
                    if (program.timeshift && request.optBoolean("reserve_timeshift")) {
                        program.reservations.add(request.optString("user_id"));
                    }
                    return program.statistics();
                }
            }
        });
        created.createContext("/comment", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final Program program = programs.get(request.optString("program_id"));
                if (program == null || request.optString("text").isEmpty()) {
                    return null;
                }
                final boolean backStagePass = request.optBoolean("back_stage_pass");
                return program.add(new JSONObject()
                        .put("kind", backStagePass ? "back_stage_pass" : "viewer")
                        .put("user_id", request.optString("user_id"))
                        .put("nickname", request.optString("nickname"))
                        .put("text", request.optString("text"))
                        .put("rank", request.optInt("rank"))
                        .put("role_type", request.optInt("role_type"))
                        .put("type", request.optInt("type"))
                        .put("is_184", request.optBoolean("is_184")));
            }
        });
        created.createContext("/broadcastercomment", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final Program program = programs.get(request.optString("program_id"));
                final String userId = request.optString("user_id");
                if (program == null || !program.broadcaster.equals(userId) || request.optString("text").isEmpty()) {
                    return null;
                }
                return program.add(new JSONObject().put("kind", "broadcaster").put("user_id", userId)
                        .put("text", request.optString("text")).put("type", 0));
            }
        });
        created.createContext("/comments", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final Program program = programs.get(request.optString("program_id"));
                if (program == null) {
                    return null;
                }
                final JSONArray comments = new JSONArray();
                synchronized (program) {
                    for (JSONObject comment : program.comments.subList(
                            Math.min(request.optInt("since"), program.comments.size()), program.comments.size())) {
                        comments.put(comment);
                    }
                }
                return new JSONObject().put("comments", comments);
            }
        });
        created.createContext("/statistics", new JsonHandler() {
            @Override
            JSONObject answer(JSONObject request, String base) throws JSONException {
                final Program program = programs.get(request.optString("program_id"));
                return program == null ? null : program.statistics();
            }
        });
        rtmp = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        final Thread ingest = new Thread(LiveStreamingService::acceptStreams, "rtmp ingest");
        ingest.setDaemon(true);
        ingest.start();
        created.start();
        server = created;
        System.out.println("[live service] listening on http://127.0.0.1:" + PORT);
    }

    private static void acceptStreams() {
        while (true) {
            try {
                final Socket socket = rtmp.accept();
                final Thread stream = new Thread(() -> stream(socket), "rtmp stream");
                stream.setDaemon(true);
                stream.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One stream: "connect <url>", "publish <path> <ticket>", then FLV until the sender closes. */
    private static void stream(Socket socket) {
        try (Socket s = socket) {
            final InputStream in = s.getInputStream();
            // These are text lines. A real RTMP ingest expects the binary RTMP handshake and
            // commands.
            final String connect = line(in);
            final String[] publish = line(in).split(" ");
            System.out.println("[rtmp] " + connect);
            final String path = publish.length > 1 ? publish[1] : "";
            final Program program = programs.get(path.substring(path.lastIndexOf('/') + 1));
            if (program == null || publish.length < 3 || !program.ticket.equals(publish[2])) {
                System.out.println("[rtmp] publish " + path + ": refused, not the program's ticket");
                return;
            }
            System.out.println("[rtmp] publish " + path + " with the program's ticket: on air");
            long bytes = 0;
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes += n;
            }
            System.out.println("[rtmp] " + path + " closed by the publisher after " + bytes + " bytes of FLV");
        } catch (IOException e) {
            System.out.println("[rtmp] stream failed: " + e.getMessage());
        }
    }

    private static String line(InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }

    /**
     * Reads the JSON request and writes the answer; a null answer is refused with 401.
     */
    abstract static class JsonHandler implements HttpHandler {

        abstract JSONObject answer(JSONObject request, String base) throws JSONException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            String body;
            try {
                final JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                final JSONObject answer = answer(request, "http://" + exchange.getRequestHeaders().getFirst("Host"));
                if (answer == null) {
                    status = 401;
                    body = new JSONObject().put("error", "refused: unknown client, user or program, or no text").toString();
                } else {
                    body = answer.toString();
                }
                System.out.println("[live service] " + exchange.getRequestURI().getPath() + " -> " + status + " " + body.replace("\\/", "/"));
            } catch (JSONException e) {
                status = 400;
                body = "{\"error\":\"bad request\"}";
            }
            final byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static String read(InputStream in) throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
