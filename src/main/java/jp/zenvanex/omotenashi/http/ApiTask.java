/*
 * Sends one AbstractApiRequest as an HTTP POST on a background thread and hands the outcome to a
 * listener on the main thread. doInBackground calls sendRequest, which writes the body and reads
 * either the normal stream or the error stream into an ApiResponse. I/O failures become exception
 * responses instead. Each response is also offered to the optional debug CallbackBlock held by
 * Component. onPostExecute then routes by status to the listener's success, error or fatal method.
 * Subclasses decide what follows a received response (sendRetryRequest) and a timeout
 * (handleTimeoutException).
 */
package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import jp.zenvanex.omotenashi.CallbackBlock;
import jp.zenvanex.omotenashi.Component;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.RequestResponse;

import org.json.JSONObject;

public abstract class ApiTask extends AsyncTask<AbstractApiRequest, Void, ApiResponse>
{
    private static final String HTTP_METHOD_POST = "POST";
    /**
     * Static, so it is shared by every task. A new value applies to connections opened afterwards
     * by any task, and it is used only as the connect timeout.
     */
    private static int sDebugConnectionTimeoutMsec = 5000;
    /**
     * Random per task; it appears in the Request and Response log lines so the two can be matched.
     */
    @NonNull private final String mTaskId = UUID.randomUUID().toString();
    @NonNull private final ApiTaskResponseListener mResponseListener;
    @NonNull private final ReadTimeout mReadTimeout;

    public ApiTask(
        @NonNull ApiTaskResponseListener responseListener,
        @NonNull ReadTimeout readTimeout)
    {
        this.mResponseListener = responseListener;
        this.mReadTimeout = readTimeout;
    }

    private void debugCallback(@NonNull AbstractApiRequest request, @NonNull String body,
            int httpCode)
    {
        // Without a registered CallbackBlock nothing is built, so the extra request work is
        // skipped.
        CallbackBlock callback = Component.getInstance().getCallbackBlock();
        if (callback == null) {
            return;
        }

        JSONObject headers = new JSONObject(request.getHeader().getParams());
        // Limit 0 drops trailing empty strings, so the path /api/v1/register gives the parts "",
        // "api", "v1", "register", and "register" is passed on as the last path segment.
        String[] splitPath = request.getUrl().getUri().getPath().split("/", 0);
        RequestResponse response = new RequestResponse(
                headers,
                request.getBody().getJSONObject(),
                splitPath[splitPath.length - 1],
                body,
                httpCode);
        callback.onRequestResult(response);
    }

    @IntRange(from = 0)
    public static int getDebugTimeoutMsec()
    {
        return sDebugConnectionTimeoutMsec;
    }

    @NonNull
    private String readResponseBody(@NonNull InputStream stream)
        throws IOException
    {
        StringBuilder responseBodyBuilder = new StringBuilder();
        // Decodes as UTF-8 whatever charset the server declares.
        BufferedReader buf = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;

        while ((line = buf.readLine()) != null) {
            // readLine strips line terminators and they are not added back, so a multi-line body
            // becomes one line.
            responseBodyBuilder.append(line);
        }

        stream.close();
        return responseBodyBuilder.toString();
    }

    public static void setDebugTimeoutMsec(@IntRange(from = 0) int debugTimeoutMsec)
    {
        ApiTask.sDebugConnectionTimeoutMsec = debugTimeoutMsec;
    }

    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... params)
    {
        // Only the first request in params is ever used.
        OmoteLog.d("Request#%s %s", this.mTaskId, params[0].toString());

        ApiResponse response;

        try {
            response = this.sendRequest(params[0]);

            // Reached whenever an HTTP status came back, error statuses included, because
            // sendRequest returns normally in both cases.
            this.sendRetryRequest();

            return response;
        } catch (SocketTimeoutException e) {

            this.handleTimeoutException(params[0]);

            response = ApiResponse.createOnException(e);
            this.debugCallback(params[0], response.toString(), response.getResponseCode());

            return response;
        } catch (IOException e) {

            response = ApiResponse.createOnException(e);
            this.debugCallback(params[0], response.toString(), response.getResponseCode());

            return response;
        }
    }

    @NonNull
    public String getTaskId()
    {
        return this.mTaskId;
    }

    /**
     * Runs on the worker thread, before the FATAL response for the timeout is built.
     */
    protected abstract void handleTimeoutException(@NonNull AbstractApiRequest request);

    @Override
    protected void onPostExecute(ApiResponse response)
    {
        OmoteLog.d("Response#%s %s", this.mTaskId, response.toString());

        // The switch has no default case because every Status value is listed.
        switch (response.getStatus()) {
            case SUCCESS:
                if (response.getBody() == null) {
                    // Guards the factory invariant. If it fails, the exception is thrown on the
                    // main thread.
                    throw new IllegalStateException("Response body is null.");
                }

                this.mResponseListener.onRequestSuccess(response.getBody());

                break;
            case ERROR:
                if (response.getErrorBody() == null) {
                    throw new IllegalStateException("Response body is null.");
                }

                this.mResponseListener.onRequestError(response.getErrorBody());

                break;
            case FATAL:
                if (response.getException() == null) {
                    throw new IllegalStateException("Exception is null.");
                }

                this.mResponseListener.onRequestFatal(response.getException());
        }
    }

    @NonNull
    public ApiResponse sendRequest(@NonNull AbstractApiRequest request)
        throws IOException
    {
        URL url = new URL(request.getUrl().getUri().toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(HTTP_METHOD_POST);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // The connect timeout comes from the shared static value, while the read timeout comes
        // from this task's ReadTimeout.
        urlConnection.setConnectTimeout(sDebugConnectionTimeoutMsec);
        urlConnection.setReadTimeout(this.mReadTimeout.getTimeoutMsec());

        // Headers must be set before connect(), because HttpURLConnection rejects request
        // properties once connected.
        for (Map.Entry<String, String> entry : request.getHeader().getParams().entrySet()) {
            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        try {
            urlConnection.connect();

            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
            out.write(request.getBody().getBytes());
            out.flush();
            out.close();

            // Reading the status code completes the exchange after the body has been written.
            int httpCode = urlConnection.getResponseCode();

            // HttpURLConnection reports HTTP error statuses by throwing FileNotFoundException from
            // getInputStream, and that is how this code tells an error from a success. Any other
            // IOException propagates to doInBackground.
            try {
                ApiResponse response
                        = ApiResponse.createOnSuccess(httpCode,
                        readResponseBody(urlConnection.getInputStream()));

                debugCallback(request, response.toString(), response.getResponseCode());

                return response;
            } catch (FileNotFoundException e) {
                ApiResponse errorResponse
                        = ApiResponse.createOnStatusError(httpCode, urlConnection.getErrorStream() == null
                        ? "" : readResponseBody(urlConnection.getErrorStream()));

                debugCallback(request, errorResponse.toString(), errorResponse.getResponseCode());

                return errorResponse;
            }
        } finally {
            // Runs on every path, including exceptions thrown during connect, write or read.
            urlConnection.disconnect();
        }
    }

    /**
     * Runs on the worker thread after each request that received an HTTP status.
     */
    protected abstract void sendRetryRequest();
}
