/*
 * Writes the referrer into the shared private preference file, whose name and key are
 * package-visible constants.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * ReferrerReceiver が受け取ったリファラの保存先。
 */
class ReferrerPreference {
  static final String PREFERENCE_NAME = "jp.zenvanex.omotenashi";
  static final String REFERRER_KEY = "REFERRER";

  private ReferrerPreference() {
  }

  /**
   * A null referrer passed to putString removes the key.
   */
  static void set(@Nullable String referrer) {
    Component.getInstance().getContext()
        .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        .edit().putString(REFERRER_KEY, referrer).apply();
  }
}
