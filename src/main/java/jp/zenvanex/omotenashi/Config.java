/*
 * String settings by key plus a separate debug flag; get may return null.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * SDK の設定値の取得元。
 */
interface Config {
  @Nullable
  String get(@NonNull String key);

  boolean isDebugMode();

  void set(@NonNull String key, @NonNull String value);

  void setDebugMode(boolean enabled);
}
