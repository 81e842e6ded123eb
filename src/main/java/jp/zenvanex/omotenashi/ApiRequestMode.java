/*
 * Keeps one persisted on/off flag for API requests in the app's private shared preferences, with
 * no cached copy, so every call reads or writes the stored value.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * API 通信モード。アプリを再起動しても値が残るよう SharedPreferences に保存する。
 */
class ApiRequestMode {
  private static final String PREFERENCE_NAME = "jp.zenvanex.omotenashi";
  private static final String ENABLED_KEY = "REQUEST_ENABLED";

  private ApiRequestMode() {
  }

  private static SharedPreferences preferences() {
    return Component.getInstance().getContext()
        .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * 一度も設定されていなければ通信は有効。
   */
  static boolean isEnabled() {
    return preferences().getBoolean(ENABLED_KEY, true);
  }

  static void setEnabled(boolean enabled) {
    // apply() writes to disk in the background, but a read right after it already sees the new
    // value in memory.
    preferences().edit().putBoolean(ENABLED_KEY, enabled).apply();
  }
}
