/*
 * Contract for a request body that can be supplied as bytes, an encoded string or JSON.
 */
package jp.zenvanex.omotenashi.http;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface ApiRequestBody
{
    @NonNull
    public byte[] getBytes();

    @NonNull
    public String getEncodedString();

    @NonNull
    public JSONObject getJSONObject();
}
