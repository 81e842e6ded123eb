/*
 * One method, called once per API request with its outcome.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * デバッグ用: API リクエストごとにその結果を受け取る。
 */
public interface CallbackBlock {
  void onRequestResult(@NonNull RequestResponse requestResponse);
}
