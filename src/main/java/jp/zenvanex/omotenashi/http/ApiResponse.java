/*
 * Holds the result of one HTTP exchange and cannot be changed after construction. Instances come
 * only from the three factories, and each of them fills exactly one of body, error text or
 * exception. getStatus derives the outcome from which field is set. It checks the exception first
 * and then the error, so a response with neither counts as success.
 */
package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse
{
    public enum Status
    {
        SUCCESS,
        ERROR,
        FATAL
    }

    /**
     * Stored as the response code for exception results, because no HTTP status was received in
     * that case.
     */
    private static final int HTTP_STATUS_CODE_CONNECTION_ERROR = -1;
    private final int mResponseCode;
    @Nullable private final String mBody;
    @Nullable private final String mError;
    @Nullable private final Exception mException;

    private ApiResponse(int responseCode, @Nullable String body, @Nullable String error,
            @Nullable Exception exception)
    {
        this.mResponseCode = responseCode;
        this.mBody = body;
        this.mError = error;
        this.mException = exception;
    }

    public static ApiResponse createOnException(@NonNull Exception exception)
    {
        return new ApiResponse(HTTP_STATUS_CODE_CONNECTION_ERROR, null, null, exception);
    }

    public static ApiResponse createOnStatusError(int responseCode, @NonNull String error)
    {
        return new ApiResponse(responseCode, null, error, null);
    }

    public static ApiResponse createOnSuccess(int responseCode, @NonNull String body)
    {
        return new ApiResponse(responseCode, body, null, null);
    }

    @Nullable
    public String getBody()
    {
        return this.mBody;
    }

    @Nullable
    public String getErrorBody()
    {
        return this.mError;
    }

    @Nullable
    public Exception getException()
    {
        return this.mException;
    }

    public int getResponseCode()
    {
        return this.mResponseCode;
    }

    public Status getStatus()
    {
        // Example: createOnException gives FATAL with code -1, and createOnStatusError(404, "")
        // gives ERROR because an empty string is still non-null.
        if (this.mException != null) return Status.FATAL;
        if (this.mError != null) return Status.ERROR;
        return Status.SUCCESS;
    }

    @Override
    public String toString()
    {
        try {
            JSONObject objects = new JSONObject();
            objects.put("Status", this.getStatus());
            objects.put("ResponseCode", this.mResponseCode);
            // JSONObject.put with a null value removes the key, so only the one field that is set
            // appears in the output.
            objects.put("Body", this.mBody);
            objects.put("Error", this.mError);
            objects.put("Exception", this.mException);
            return objects.toString();
        } catch (JSONException e) {
            // Any JSONException during serialization yields this fixed text instead of
            // propagating.
            return "[Invalid Response]";
        }
    }
}
