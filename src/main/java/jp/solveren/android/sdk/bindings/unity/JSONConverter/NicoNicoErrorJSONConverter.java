/*
 * Encodes an SDK error as a JSONObject with domain, code, description and reason keys, and returns
 * null if building the JSON throws.
 */
package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import jp.solveren.android.sdk.NicoNicoError;
import jp.solveren.android.sdk.infrastructure.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * エラーをJSONに変換するJSONConverter。
 */
public class NicoNicoErrorJSONConverter implements JSONConverter<NicoNicoError> {

    private static final String TAG = NicoNicoErrorJSONConverter.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject encodeObject(NicoNicoError error) {
        try {
            final JSONObject jsonError = new JSONObject();
            // The domain is stored as its toString text, whereas the code is put as the error code
            // object itself.
            jsonError.put("domain", error.getErrorCode().getDomain().toString());
            jsonError.put("code", error.getErrorCode());
            jsonError.put("description", error.getErrorDetails());
            // reason is always the empty string here; only description carries the error details.
            jsonError.put("reason", "");
            return jsonError;
        } catch (JSONException exception) {
            Logger.e(TAG, "Faild to serialize error : " + exception.getLocalizedMessage());
            return null;
        }
    }
}
