/*
 * Turns one back stage pass comment into a flat JSONObject holding its number, text, name, vpos
 * and a color string. Any JSONException is logged and becomes a null return, so callers must
 * expect null rather than an exception.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoBackStagePassComment;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バックステージパスのコメントをJSONに変換する JSONConverter。
 * JSONConverter for back stage pass comments.
 */
public class NicoNicoBackStagePassCommentJSONConverter implements
        JSONConverter<NicoNicoBackStagePassComment> {

    private static final String TAG = NicoNicoBackStagePassCommentJSONConverter.class
            .getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(
            NicoNicoBackStagePassComment object) {
        NicoNicoBackStagePassComment comment = object;
        try {
            final JSONObject jsonComment = new JSONObject();
            jsonComment.put("number", comment.getNumber());
            jsonComment.put("text", comment.getText());
            jsonComment.put("name", comment.getName());
            jsonComment.put("vpos", comment.getVpos());

            int androidColor = comment.getColor();

            // Writes the color int's four bytes from high to low as two upper-case hex digits
            // each, so 0xFF336699 becomes "#FF336699"; the top byte uses >>> so that a set sign
            // bit still gives 0xFF and not a negative number.
            String unityColor = String.format("#%02X%02X%02X%02X",
                    (androidColor & 0xFF000000) >>> 24, (androidColor & 0xFF0000) >> 16,
                    (androidColor & 0xFF00) >> 8, androidColor & 0xFF);
            jsonComment.put("color", unityColor);
            return jsonComment;
        } catch (JSONException exception) {
            Logger.e(TAG, "Failed to serialize broadcaster comment : "
                    + exception.getLocalizedMessage());
            return null;
        }
    }
}
