/*
 * Parses a data message JSON object in the constructor and keeps its fields. The nested message
 * object supplies the id, title and body, while v2 and extra are taken as whole objects from the
 * top level.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

import java.text.ParseException;

/**
 * A data message: "message" (id, title, body), and the optional "v2" and "extra" objects.
 */
public class PushRemoteDataModel {

    @NonNull
    private final String mId;
    @NonNull
    private final String mTitle;
    @NonNull
    private final String mBody;
    @Nullable
    private final JSONObject mV2;
    @Nullable
    private final JSONObject mExtra;

    /**
     * @throws ParseException when the message has no id or no body to show
     */
    public PushRemoteDataModel(@NonNull JSONObject json) throws ParseException {
        JSONObject message = json.optJSONObject("message");
        // optString turns a missing key into an empty string, so isEmpty rejects a missing id or
        // body as well as an empty one. The title is not checked.
        if (message == null || TextUtils.isEmpty(message.optString("id"))
                || TextUtils.isEmpty(message.optString("body"))) {
            throw new ParseException("message needs an id and a body: " + json, 0);
        }
        mId = message.optString("id");
        mTitle = message.optString("title");
        mBody = message.optString("body");
        // optJSONObject gives null when the key is absent or holds something other than an object,
        // such as a string.
        mV2 = json.optJSONObject("v2");
        mExtra = json.optJSONObject("extra");
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getBody() {
        return mBody;
    }

    @Nullable
    public JSONObject getV2() {
        return mV2;
    }

    @Nullable
    public JSONObject getExtra() {
        return mExtra;
    }
}
