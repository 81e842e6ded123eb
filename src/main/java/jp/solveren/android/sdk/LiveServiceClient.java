/*
 * Posts a JSON request to the service address from the manifest plus a path, and parses the JSON
 * answer. Without that address, every call fails at once with an IOException. A status other than
 * 200 also becomes an IOException carrying the path, status and body, so callers handle one
 * exception type.
 */
package jp.solveren.android.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks JSON with the live-streaming service, whose address the app's manifest gives in the
 * meta-data {@link #SERVICE_URL_KEY}.
 */
final class LiveServiceClient {

    static final String SERVICE_URL_KEY = "jp.solveren.android.sdk.LIVE_SERVICE_URL";

    private final String serviceUrl;

    LiveServiceClient(Context context) {
        String url = null;
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                url = info.metaData.getString(SERVICE_URL_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: every request fails below
        }
        // A null address here is what post checks before opening any connection.
        serviceUrl = url;
    }

    /**
     * Posts the request to the service and returns its answer; an answer other than 200 throws
     * with the service's message.
     */
    JSONObject post(String path, JSONObject request) throws IOException, JSONException {
        if (serviceUrl == null) {
            throw new IOException("no " + SERVICE_URL_KEY + " in the manifest");
        }
        // The path is appended as it is, so callers pass it with its leading slash, as in /signin.
        final HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // After 10000 ms of waiting to connect, or between reads, the call fails instead of
            // blocking its thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            final OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            final int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on an error status, so the error stream
            // is read; it can be null, and the message is then empty.
            final InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            final String body = in == null ? "" : read(in);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + " answered " + status + " " + body);
            }
            return new JSONObject(body);
        } finally {
            // In finally, so the connection is released on the error path as well.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
