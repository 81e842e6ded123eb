/*
 * Immutable result of an API call, made through one of three factories that each fill a different
 * field: an exception, an error body, or a success body. getStatus derives the outcome from which
 * field is set, checking the exception before the error. toString dumps all fields as JSON for
 * logging.
 */
package jp.zenvanex.omotenashi.core.http;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    /**
     * Marks that no HTTP status was received because the call ended in an exception.
     */
    private static final int HTTP_STATUS_CODE_CONNECTION_ERROR = -1;

    public enum Status {
        SUCCESS,
        ERROR,
        FATAL
    }

    private final int mResponseCode;
    private final String mBody;
    private final String mError;
    private final Exception mException;

    private ApiResponse(int responseCode, String body, String error, Exception e) {
        mResponseCode = responseCode;
        mBody = body;
        mError = error;
        mException = e;
    }

    public static ApiResponse createOnException(Exception e) {
        return new ApiResponse(HTTP_STATUS_CODE_CONNECTION_ERROR, null, null, e);
    }

    public static ApiResponse createOnStatusError(int responseCode, String error) {
        return new ApiResponse(responseCode, null, error, null);
    }

    public static ApiResponse createOnSuccess(int responseCode, String body) {
        return new ApiResponse(responseCode, body, null, null);
    }

    public Status getStatus() {
        if (mException != null)
            return Status.FATAL;
        // A status error created with a null error string therefore reports SUCCESS.
        if (mError != null)
            return Status.ERROR;
        return Status.SUCCESS;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getBody() {
        return mBody;
    }

    public String getErrorBody() {
        return mError;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Status", this.getStatus());
            jsonObject.put("ResponseCode", mResponseCode);
            // With org.json, putting a null value removes the key, so unset fields are left out of
            // the output.
            jsonObject.put("Body", mBody);
            jsonObject.put("Error", mError);
            jsonObject.put("Exception", mException);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "[Invalid Response]";
        }
    }
}
