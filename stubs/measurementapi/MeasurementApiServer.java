/*
 * Stand-in for the measurement API server (an ad-measurement service outside this project). A small
 * HTTP server on 127.0.0.1 that takes the POSTs of jp.zenvanex.omotenashi (Session,
 * MeasurementEvent), keeps what it received, and answers with the JSON the code reads: Status
 * SUCCESS when the request names the app and the viewer, else an HTTP 400 with Status ERROR. It can
 * be told to delay its answers, so that a request times out.
 */
package measurementapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

public final class MeasurementApiServer {
    public static final int PORT = 18181;

    /** One request as the server received it. */
    public static final class Received {
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final Map<String, String> form;
        public final String status;

        Received(String path, Map<String, String> query, Map<String, String> headers,
                Map<String, String> form, String status) {
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.form = form;
            this.status = status;
        }

        @Override
        public String toString() {
            return "POST " + path + " -> " + status + "\n    query " + query + "\n    headers " + headers
                    + "\n    form " + form;
        }
    }

    private static HttpServer sServer;
    private static final List<Received> sReceived = new ArrayList<>();
    private static volatile long sDelayMsec;

    private MeasurementApiServer() {
    }

    /** Starts the server once; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", MeasurementApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "measurement-api-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        sServer = server;
    }

    /** Each answer is held back this long (0: none); longer than the client's read timeout makes it time out. */
    public static void setDelayMsec(long delayMsec) {
        sDelayMsec = delayMsec;
    }

    public static List<Received> received() {
        synchronized (sReceived) {
            return new ArrayList<>(sReceived);
        }
    }

    public static void clear() {
        synchronized (sReceived) {
            sReceived.clear();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> {
            if (!k.equals("Host") && !k.equals("Connection") && !k.equals("Accept")
                    && !k.equals("Content-type") && !k.equals("Content-length") && !k.equals("User-agent")) {
                headers.put(k, String.join(",", v));
            }
        });

        String error = null;
        if (!"POST".equals(exchange.getRequestMethod())) {
            error = "POST expected";
        } else if (isEmpty(query.get("APP_ID")) || isEmpty(headers.get("App-id"))) {
            error = "APP_ID is missing";
        } else if (isEmpty(query.get("APP_VIEWER_ID"))) {
            error = "APP_VIEWER_ID is missing";
        } else if (path.endsWith("/MeasurementEvent") && isEmpty(form.get("EVENT_ID"))) {
            error = "EVENT_ID is missing";
        }
        String status = error == null ? "SUCCESS" : "ERROR";
        synchronized (sReceived) {
            sReceived.add(new Received(path, query, headers, form, status));
        }

        long delay = sDelayMsec;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String json = error == null ? "{\"Status\":\"SUCCESS\"}"
                : "{\"Status\":\"ERROR\",\"Error\":\"" + error + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(error == null ? 200 : 400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // the client gave up waiting (its read timed out)
        } finally {
            exchange.close();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
