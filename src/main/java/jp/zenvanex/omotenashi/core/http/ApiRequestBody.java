/*
 * Contract for a request body as raw bytes, encoded text, or JSON.
 */
package jp.zenvanex.omotenashi.core.http;

import org.json.JSONObject;

public interface ApiRequestBody {
    byte[] getBytes();

    String getEncodedString();

    JSONObject getJSONObject();
}
