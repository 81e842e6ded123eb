package jp.solveren.android.sdk.bindings.unity.JSONConverter;

import org.json.JSONObject;

/**
 * JSON形式をエンコードするのに使用するJSONConverterインターフェイス
 * Unity向けバージョンのSDKで使用します。<br>
 * This interface is for the Unity specific encoding JSON.
 */
public interface JSONConverter<T> {

    /**
     * オブジェクトをJSON形式にエンコードします。<br>
     * Encode object to JSON.
     * 
     * @param object
     *            エンコードするオブジェクト
     * @return JSONObject type encoded object
     */
    JSONObject encodeObject(T object);
}
