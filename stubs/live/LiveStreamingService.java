/*
 * Stand-in for the live-streaming service that the SDK signs in at (a server of the service's
 * maker, not part of this project). A small HTTP server on 127.0.0.1; the SDK finds it through the
 * manifest meta-data jp.solveren.android.sdk.LIVE_SERVICE_URL. Every answer is made from the request:
 * the user is named after the client id, and is premium when the scope asks for "premium".
 */
package live;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LiveStreamingService {

    public static final int PORT = 18282;

    private static HttpServer server;
    private static final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    private LiveStreamingService() {
    }

    /**
     * Starts the server once; when the port is already served (by an earlier start), does nothing.
     */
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
                        .put("nickname", "nico_" + clientId)
                        .put("premium", request.optString("scope").contains("premium"))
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
        created.start();
        server = created;
        System.out.println("[live service] listening on http://127.0.0.1:" + PORT);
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
                    body = new JSONObject().put("error", "unknown client or user").toString();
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
