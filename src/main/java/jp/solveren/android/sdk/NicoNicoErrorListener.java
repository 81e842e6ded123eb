/*
 * NicoNico.fireError calls it on the SDK handler's thread.
 */
package jp.solveren.android.sdk;

/**
 * このインターフェースは、SDKで起きたエラーを受け取ります。
 */
public interface NicoNicoErrorListener {

    void onErrorFired(NicoNicoError error);
}
