/*
 * Base for an API request that supplies its own URL, headers and body and also implements the
 * listener for request outcomes. doSend runs the given ApiTask on the shared AsyncTask thread
 * pool, passing this object as the request to send. The task's results go to whatever listener the
 * task was built with. In this class the error and success handlers do nothing unless overridden,
 * while a fatal exception is logged. toString builds a JSON summary of URL, headers and body for
 * logging.
 */
package jp.zenvanex.omotenashi.http;

import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractApiRequest implements ApiTaskResponseListener {

    @MainThread
    public void doSend(@NonNull ApiTask apiTask, boolean isSynchronous) {
        try {
            if (isSynchronous) {
                // get() blocks the calling thread until doInBackground has returned. onPostExecute
                // is posted to the main thread, so when doSend is called there, it runs only after
                // doSend returns.
                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this).get();
            } else {
                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } catch (InterruptedException | ExecutionException e) {
            // An interrupted wait or a failure inside the task is only logged, and the caller gets
            // no signal.
            OmoteLog.printStackTrace(e);
        }
    }

    @NonNull
    public abstract ApiRequestBody getBody();

    @NonNull
    public abstract ApiRequestHeader getHeader();

    @NonNull
    public abstract ApiRequestUrl getUrl();

    @Override
    public void onRequestError(@NonNull String error) {
    }

    @Override
    public void onRequestFatal(@NonNull Exception exception) {
        String msg = exception.getMessage();
        // Falls back to toString when the exception has no message, so a message is logged even
        // when getMessage returns null.
        OmoteLog.e(msg == null ? exception.toString() : msg);
    }

    @Override
    public void onRequestSuccess(@NonNull String body) {
    }

    @Override
    public String toString() {
        try {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> entry : this.getHeader().getParams().entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }

            JSONObject objects = new JSONObject();
            objects.put("URL", this.getUrl().getUri().toString());
            objects.put("Header", headers);
            objects.put("Body", this.getBody().getJSONObject());
            return objects.toString();
        } catch (JSONException e) {
            // Any JSONException while building the summary yields this fixed text instead of
            // escaping from toString.
            return "[Invalid API Request]";
        }
    }
}
