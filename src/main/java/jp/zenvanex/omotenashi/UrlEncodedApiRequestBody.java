/*
 * Builds a request body in URL-encoded form and lets it be read back as text, as UTF-8 bytes or as
 * a JSON object. The Builder collects key-value pairs, starting with a fixed ID parameter, and
 * build encodes them into one string. getJSONObject reverses that encoding by splitting and
 * decoding.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.ApiRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

class UrlEncodedApiRequestBody implements ApiRequestBody {
    private static final String CHARSET = "UTF-8";
    @NonNull
    private final String mBodyString;

    static class Builder {
        /**
         * Backed by a HashMap, so the order of pairs in the built string is not fixed. Adding a
         * key twice keeps only the last value, and addParam with the key "ID" replaces the common
         * parameter.
         */
        @NonNull
        private final Map<String, String> mParams = new HashMap<>();

        private static final String AUTH_KEY = "ID";
        private static final String AUTH_VALUE = "YOUR_AUTH_ID";

        public Builder() {
            setCommonParams();
        }

        /**
         * アクションに依らず必ず必要なパラメータをBodyにセットする。
         */
        private void setCommonParams() {
            mParams.put(AUTH_KEY, AUTH_VALUE);
        }

        /**
         * APIリクエストのBodyにパラメータを追加する。
         */
        public void addParam(@NonNull String key, @NonNull String value) {
            mParams.put(key, value);
        }

        /**
         * APIリクエストのBodyにパラメータを追加する。valueがnullの場合はdefaultValueを代わりに用いる。
         */
        public void addParam(@NonNull String key, @Nullable String value, @NonNull String defaultValue) {
            mParams.put(key, value == null ? defaultValue : value);
        }

        @NonNull
        public UrlEncodedApiRequestBody build() {
            StringBuilder builder = new StringBuilder();
            // Example: the pairs ID=x and OS="Android 8" encode as ID=x&OS=Android+8, in either
            // order, because URLEncoder turns spaces into '+'. A pair whose encoding fails is left
            // out of the string.
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                try {
                    String key = URLEncoder.encode(entry.getKey(), CHARSET);
                    String value = URLEncoder.encode(entry.getValue(), CHARSET);
                    if (builder.length() > 0) {
                        builder.append("&");
                    }
                    builder.append(key);
                    builder.append("=");
                    builder.append(value);
                } catch (UnsupportedEncodingException e) {
                    OmoteLog.e("Unsupported Encoding: %s", CHARSET);
                }
            }
            return new UrlEncodedApiRequestBody(builder.toString());
        }
    }

    public UrlEncodedApiRequestBody(@NonNull String encodedString) {
        mBodyString = encodedString;
    }

    @Override
    @NonNull
    public byte[] getBytes() {
        try {
            return mBodyString.getBytes(CHARSET);
        } catch(UnsupportedEncodingException e){
            OmoteLog.e("Unsupported Encoding: " + CHARSET);
            // UTF-8 is a charset every Java platform must support, so this empty-array fallback is
            // not reached in practice.
            return new byte[0];
        }
    }

    @Override
    @NonNull
    public String getEncodedString() {
        return mBodyString;
    }

    @Override
    @NonNull
    public JSONObject getJSONObject() {
        JSONObject retVal = new JSONObject();
        // Encoded keys and values never hold a raw '&' or '=', so splitting on them recovers each
        // pair. A piece with no '=' maps its key to "", and an empty body yields one entry with an
        // empty key and value. A piece such as a=b=c keeps only b.
        for (String it: mBodyString.split("&")) {
            String[] splits = it.split("=");
            try {
                retVal.put(URLDecoder.decode(splits[0], CHARSET), (splits.length > 1) ? URLDecoder.decode(splits[1], CHARSET) : "");
            } catch (UnsupportedEncodingException e) {
                OmoteLog.e("Invalid Encoding: %s", CHARSET);
            } catch (IndexOutOfBoundsException e) {
                OmoteLog.e("Invalid Body Format: %s", it);
            } catch (JSONException e) {
                OmoteLog.e("Cannot convert to JSONObject.");
            }
        }
        return retVal;
    }
}
