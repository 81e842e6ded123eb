/*
 * Reads the logged-in user's id, nickname, premium flag and two thumbnail URLs from the service's
 * JSON once, into immutable fields.
 */
package jp.solveren.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * このクラスは、生放送サービスにログインしているユーザーを表します。
 */
public class NicoNicoUser {

    private final String userId;
    private final String nickName;
    private final boolean premium;
    private final String thumbnailURL;
    private final String thumbnailSmallURL;

    /**
     * Any missing or mistyped key throws JSONException, so no partly filled user is made.
     */
    NicoNicoUser(JSONObject json) throws JSONException {
        userId = json.getString("user_id");
        nickName = json.getString("nickname");
        premium = json.getBoolean("premium");
        thumbnailURL = json.getString("thumbnail_url");
        thumbnailSmallURL = json.getString("thumbnail_small_url");
    }

    /**
     * The publisher sends this id with broadcaster comments.
     */
    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getThumbnailSmallURL() {
        return thumbnailSmallURL;
    }
}
