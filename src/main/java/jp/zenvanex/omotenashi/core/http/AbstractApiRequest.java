/*
 * Base for API requests in which subclasses supply header, URL and body, and doSend hands this
 * request to an ApiTask on the AsyncTask thread pool. In synchronous mode the caller blocks on
 * get() until the task ends. The task reports back through the listener methods: success and error
 * do nothing unless overridden, and a fatal exception is logged. toString renders URL, headers and
 * body as JSON for logging.
 */
package jp.zenvanex.omotenashi.core.http;

import android.os.AsyncTask;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractApiRequest implements ApiTaskResponseListener {
    public abstract ApiRequestHeader getHeader();

    public abstract ApiRequestUrl getUrl();

    public abstract ApiRequestBody getBody();

    public void doSend(ApiTask task, boolean isSynchronous) {
        try {
            if (isSynchronous) {
                // Interruption or a failure inside the task is only logged; the outcome still
                // reaches callers through the listener callbacks.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } catch (InterruptedException | ExecutionException e) {
            OmoteLog.printStackTrace(e);
        }
    }

    @Override
    public void onRequestFatal(Exception e) {
        String message = e.getMessage();
        if (message == null) {
            // Exceptions without a message, such as a bare NullPointerException, fall back to
            // their class name.
            message = e.toString();
        }
        OmoteLog.e(message);
    }

    @Override
    public void onRequestSuccess(String body) {
    }

    @Override
    public void onRequestError(String body) {
    }

    @Override
    public String toString() {
        try {
            JSONObject header = new JSONObject();
            ApiRequestHeader apiRequestHeader = getHeader();
            Map<String, String> headerParam = apiRequestHeader.getParams();
            for (Map.Entry<String, String> param : headerParam.entrySet()) {
                header.put(param.getKey(), param.getValue());
            }

            JSONObject jsonObject = new JSONObject();
            ApiRequestUrl apiRequestUrl = getUrl();
            String url = apiRequestUrl.getUri().toString();
            jsonObject.put("URL", url);
            jsonObject.put("Header", header);
            // The body is shown in its JSON form, so a URL-encoded body appears decoded.
            jsonObject.put("Body", getBody().getJSONObject());
            return jsonObject.toString();
        } catch (JSONException e) {
            return "[Invalid API Request]";
        }
    }
}
