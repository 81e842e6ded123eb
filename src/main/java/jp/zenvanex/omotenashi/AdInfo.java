package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.b.a_2;
import org.b.b_2;
import org.b.c;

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
        // The hash is derived once from the URL here, so it always matches mUrl and never needs
        // recomputing.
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
            a_2 array = new a_2(jsonString);
            // The array is sized from the JSON length, so an empty list yields a zero-length
            // array, not null.
            result = new AdInfo[array.a()];

            for (int i = 0; i < array.a(); i++) {
                c object = (c) array.a(i);
                final int id = object.d("id");
                final String imageUrl = object.h("image_url");
                // A missing "priority" key gives 1; any other value is read as an int.
                final int priority = (object.j("priority")) ? 1 : object.d("priority");
                result[i] = new AdInfo(id, imageUrl, type, priority);
            }

        } catch (b_2 e) {
            // Any parse failure, including one bad element, discards the whole result and returns
            // null.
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
            a_2 array = new a_2();
            for (AdInfo adInfo : adInfos) {
                c object = new c();
                object.b("id", adInfo.getId());
                object.a("url", (Object) adInfo.getUrl());
                object.a("hash", (Object) adInfo.getHash());
                object.a("type", (Object) adInfo.getType());
                object.b("priority", adInfo.getPriority());
                array.a(object);
            }
            // Formats the JSON array with an indent of 4 spaces; on failure the "Invalid AdInfo"
            // default is kept.
            result = array.n(4);
        } catch (b_2 ignore) {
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
