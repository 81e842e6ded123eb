package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * 設定 (AndroidManifest.xml の <meta-data>) が不正な場合に投げられる。
 */
public class InvalidSettingException extends RuntimeException {
  /**
   * @param key    設定のキー
   * @param format キーを %s で埋め込むメッセージの書式
   */
  public InvalidSettingException(@NonNull String key, @NonNull String format) {
    // The format must contain one %s for the key; e.g. "%s is missing" with key X gives "X is
    // missing".
    super(String.format(format, key));
  }
}
