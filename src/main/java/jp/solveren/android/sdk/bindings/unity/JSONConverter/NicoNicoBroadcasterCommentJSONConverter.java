/*
 * Builds a JSONObject with a broadcaster comment's number, text and vpos, using the same keys as
 * the other comment converters for these fields.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoBroadcasterComment;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 放送者コメントをJSONに変換する JSONConverter。
 */
public class NicoNicoBroadcasterCommentJSONConverter implements
        JSONConverter<NicoNicoBroadcasterComment> {

    private static final String TAG = NicoNicoBroadcasterCommentJSONConverter.class
            .getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoBroadcasterComment object) {
        NicoNicoBroadcasterComment comment = object;
        try {
            final JSONObject jsonComment = new JSONObject();
            jsonComment.put("number", comment.getNumber());
            jsonComment.put("text", comment.getText());
            jsonComment.put("vpos", comment.getVpos());
            return jsonComment;
        } catch (JSONException exception) {
            Logger.e(TAG, "Failed to serialize broadcaster comment : "
                    + exception.getLocalizedMessage());
            // A JSONException from put is logged and reported as a null result rather than
            // rethrown, so the caller never receives a partly filled object.
            return null;
        }
    }
}
