/*
 * Encodes a regular comment into JSON. Number, text, vpos and the is_mine flag are copied
 * directly, while color, position and size are converted into a hex string and two small integer
 * codes. A JSONException yields a null result after logging.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoComment;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コメントをJSONに変換する JSONConverter。
 */
public class NicoNicoCommentJSONConverter implements JSONConverter<NicoNicoComment> {

    private static final String TAG = NicoNicoCommentJSONConverter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoComment object) {
        NicoNicoComment comment = object;
        try {
            final JSONObject jsonComment = new JSONObject();
            jsonComment.put("number", comment.getNumber());
            jsonComment.put("text", comment.getText());

            int androidColor = comment.getColor();

            // Same layout as in the back stage pass converter: the top byte first, then the three
            // lower bytes, each as two hex digits.
            String unityColor = String.format("#%02X%02X%02X%02X",
                    (androidColor & 0xFF000000) >>> 24, (androidColor & 0xFF0000) >> 16,
                    (androidColor & 0xFF00) >> 8, androidColor & 0xFF);
            jsonComment.put("color", unityColor);
            int position;
            // Position codes are 1 for Top, 2 for Bottom and 0 for every other value, so a new
            // position constant falls back to 0 unless a case is added here.
            switch (comment.getPosition()) {
                case Top:
                    position = 1;
                    break;
                case Bottom:
                    position = 2;
                    break;
                default:
                    position = 0;
            }
            jsonComment.put("position", position);
            int size;
            // Size follows the same scheme: Big is 1, Small is 2 and anything else is 0.
            switch (comment.getSize()) {
                case Big:
                    size = 1;
                    break;
                case Small:
                    size = 2;
                    break;
                default:
                    size = 0;
            }
            jsonComment.put("size", size);
            jsonComment.put("vpos", comment.getVpos());
            jsonComment.put("is_mine", comment.isMine());
            return jsonComment;

        } catch (JSONException exception) {
            Logger.e(TAG, "Faild to serialize comment : " + exception.getLocalizedMessage());
            return null;
        }
    }

}
