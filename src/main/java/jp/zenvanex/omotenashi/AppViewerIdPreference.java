/*
 * Stores, reads and removes one string in the same private preference file that ApiRequestMode
 * names, under its own key. Each call looks the preferences up again through Component.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * sendConversion で受け取った AppViewer ID の保存先。
 */
class AppViewerIdPreference {
  private static final String PREFERENCE_NAME = "jp.zenvanex.omotenashi";
  private static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";

  private AppViewerIdPreference() {
  }

  private static SharedPreferences preferences() {
    return Component.getInstance().getContext()
        .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  static void delete() {
    // Once the key is removed, safeGet falls back to its default again.
    preferences().edit().remove(APP_VIEWER_ID_KEY).apply();
  }

  /**
   * 保存されていなければ空文字を返す。
   */
  @NonNull
  static String safeGet() {
    return preferences().getString(APP_VIEWER_ID_KEY, "");
  }

  static void set(@NonNull String appViewerId) {
    preferences().edit().putString(APP_VIEWER_ID_KEY, appViewerId).apply();
  }
}
