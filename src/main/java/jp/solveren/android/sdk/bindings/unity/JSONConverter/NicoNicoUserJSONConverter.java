/*
 * Encodes a user as JSON with five keys and accepts a null user. Every missing string becomes an
 * empty string and premium becomes false, so all keys are present whatever the input.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoUser;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生放送のユーザー情報をJSONに変換するJSONConverter。
 */
public class NicoNicoUserJSONConverter implements JSONConverter<NicoNicoUser> {

    private static final String TAG = NicoNicoUserJSONConverter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoUser object) {
        final String userId, nickName, thumbnailURL, thumbnailSmallURL;
        final boolean premium;
        String kEmptyString = "";
        // Fields are read into locals first, so the null-user case and the per-field null checks
        // below share one sequence of puts.
        if (object != null) {
            userId = object.getUserId();
            nickName = object.getNickName();
            thumbnailURL = object.getThumbnailURL();
            thumbnailSmallURL = ((NicoNicoUser) object).getThumbnailSmallURL();
            premium = object.isPremium();
        } else {
            userId = null;
            nickName = null;
            thumbnailURL = null;
            thumbnailSmallURL = null;
            premium = false;
        }
        try {
            final JSONObject jsonUser = new JSONObject();
            // Each string is replaced by the empty string when null, because org.json's put with a
            // null value would drop the key instead of writing it.
            jsonUser.put("user_id", userId == null ? kEmptyString : userId);
            jsonUser.put("nickname", nickName == null ? kEmptyString : nickName);
            jsonUser.put("thumbnail_url", thumbnailURL == null ? kEmptyString : thumbnailURL);
            jsonUser.put("thumbnail_small_url", thumbnailSmallURL == null ? kEmptyString : thumbnailSmallURL);
            jsonUser.put("premium", premium);
            return jsonUser;
        } catch (JSONException exception) {
            Logger.e(TAG, "Faild to serialize user : " + exception.getLocalizedMessage());
            return null;
        }
    }
}
