/*
 * Holds one ad's ID, source URL, type and priority, plus a hash computed once from the URL in the
 * constructor. buildFromJsonString turns a JSON array of ads into these objects, all tagged with
 * the same caller-supplied type. getDescription renders an array of them back to indented JSON
 * text.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告情報(のDTO)。
 */
public class AdInfo {

    @NonNull
    private final String mUrl;
    @NonNull
    private final String mHash;
    @NonNull
    private final String mType;
    private final int mId;
    private final int mPriority;

    /**
     * コンストラクタ。
     *
     * @param id        広告ID
     * @param url       広告を取得する場所のURL
     * @param type      キャッシュ時に指定したタイプ
     * @param mPriority 優先度
     */
    public AdInfo(final int id, @NonNull final String url, @NonNull final String type, final int mPriority) {
        this.mId = id;
        this.mUrl = url;
        // The hash is derived once here, so getHash never recomputes it and it always matches
        // mUrl.
        this.mHash = Hash.string2MD5(url);
        this.mType = type;
        this.mPriority = mPriority;
    }


    /**
     * JSON形式の広告情報のリストを {@link AdInfo} のリストに変換します。
     * 優先度の指定がない場合は1になります。
     *
     * @param jsonString 広告のJSON
     * @param type       キャッシュ時に指定したタイプ
     * @return {@link AdInfo} オブジェクトの配列。変換に失敗した場合はnullを返します。
     */
    @Nullable
    public static AdInfo[] buildFromJsonString(final String jsonString, final String type) {

        final AdInfo[] result;

        try {
            JSONArray array = new JSONArray(jsonString);
            // The array is sized up front, so slot i always holds the ad built from element i of
            // the JSON.
            result = new AdInfo[array.length()];

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                final int id = object.getInt("id");
                final String imageUrl = object.getString("image_url");
                final int priority = (object.isNull("priority")) ? 1 : object.getInt("priority");
                result[i] = new AdInfo(id, imageUrl, type, priority);
            }

        } catch (JSONException e) {
            // A missing id or image_url, or unparsable JSON, discards every element already built:
            // the caller gets null, never a partial array.
            OmoteLog.printStackTrace(e);
            return null;
        }

        return result;
    }

    /**
     * {@link AdInfo} に関する文字列情報を生成します。
     *
     * @param adInfos {@link AdInfo} オブジェクトの配列
     * @return 文字列情報
     */
    @NonNull
    public static String getDescription(@NonNull final AdInfo[] adInfos) {
        String result = "Invalid AdInfo";

        try {
            JSONArray array = new JSONArray();
            for (AdInfo adInfo : adInfos) {
                JSONObject object = new JSONObject();
                object.put("id", adInfo.getId());
                object.put("url", adInfo.getUrl());
                object.put("hash", adInfo.getHash());
                object.put("type", adInfo.getType());
                object.put("priority", adInfo.getPriority());
                array.put(object);
            }
            // Indents by four spaces; an empty input array yields "[]".
            result = array.toString(4);
        } catch (JSONException ignore) {
            // 生成に失敗した場合は "Invalid AdInfo" を返す
        }
        return result;
    }

    @NonNull
    public String getHash() {
        return this.mHash;
    }

    public int getId() {
        return this.mId;
    }

    public int getPriority() {
        return this.mPriority;
    }

    @NonNull
    public String getType() {
        return this.mType;
    }

    @NonNull
    public String getUrl() {
        return this.mUrl;
    }

}
