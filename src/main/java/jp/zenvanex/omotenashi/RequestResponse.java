/*
 * Holds one finished API exchange and works out two facts from it at construction: the kind of
 * request and whether the server reported success. The kind comes from the endpoint and, for event
 * requests, from the EVENT_ID field of the request body. Success comes from the Status field of
 * the response JSON. No field changes after construction.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIリクエスト・レスポンスを保持する
 */
public class RequestResponse {
    public enum RequestType {
        SESSION,
        LAUNCH_FROM_PUSH,
        DEVICE_TOKEN_RECEIVED,
        IS_ENABLED_PUSH,
        EVENT,
        UNDEFINED
    }

    private static final String STATUS = "Status";
    private static final String SUCCESS = "SUCCESS";

    @NonNull private final JSONObject _header;
    @NonNull private final JSONObject _body;
    @NonNull private final String _endpoint;
    @NonNull private final String _response;
    private final int _responseCode;

    private boolean _isSuccess; // レスポンスステータスが"SUCCESS"かどうか
    @NonNull private RequestType _requestType; // リクエストでの分類

    public RequestResponse(
            @NonNull final JSONObject header,
            @NonNull final JSONObject body,
            @NonNull final String endpoint,
            @NonNull final String response,
            int responseCode
    ) {
        _header = header;
        _body = body;
        _endpoint = endpoint;
        _response = response;
        _responseCode = responseCode;

        try {
            RequestType requestType = RequestType.UNDEFINED;
            // Endpoints other than Session and Event keep UNDEFINED. For the Event endpoint,
            // EVENT_ID is read as a string and parsed. For example, "10003" gives IS_ENABLED_PUSH,
            // while "42" falls through to EVENT.
            switch (endpoint) {
                case SessionApiRequest.ENDPOINT:
                    requestType = RequestType.SESSION;
                    break;
                case EventApiRequest.ENDPOINT:
                    final int eventId = Integer.parseInt(body.getString("EVENT_ID"));
                    switch(eventId){
                        case PushNotificationApi.PUSH_NOTIFICATION_EVENT_ID:
                            requestType = RequestType.LAUNCH_FROM_PUSH;
                            break;
                        case PushNotificationApi.SEND_UUID_DEVICE_TOKEN_EVENT_ID:
                            requestType = RequestType.DEVICE_TOKEN_RECEIVED;
                            break;
                        case PushNotificationApi.IS_ENABLED_PUSH_EVENT_ID:
                            requestType = RequestType.IS_ENABLED_PUSH;
                            break;
                        default:
                            requestType = RequestType.EVENT;
                            break;
                    }
                    break;
            }
            // The type is stored before the response is parsed. A response that is not JSON or
            // lacks Status therefore keeps its type and leaves _isSuccess at its default of false.
            _requestType = requestType;
            final JSONObject responseJson = new JSONObject(response);
            // Only an exact, case-sensitive "SUCCESS" counts, so "success" gives false.
            _isSuccess = responseJson.getString(STATUS).equals(SUCCESS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    public JSONObject getBody(){
        return _body;
    }

    @NonNull
    public String getEndpoint() {
        return _endpoint;
    }

    @NonNull
    public JSONObject getHeader() {
        return _header;
    }

    public boolean getIsSuceess(){
        return _isSuccess;
    }

    @NonNull
    public RequestType getRequestType(){
        return _requestType;
    }

    @NonNull
    public String getResponse() {
        return _response;
    }

    public int getResponseCode() {
        return _responseCode;
    }


}
