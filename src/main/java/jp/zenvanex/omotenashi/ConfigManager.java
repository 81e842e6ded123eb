/*
 * Creates one DefaultConfig when the class loads and hands every caller that same instance.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * SDK 全体で使う設定を保持する。
 */
class ConfigManager {
  private static final Config sDefaultConfig = new DefaultConfig();

  private ConfigManager() {
  }

  @NonNull
  static Config getDefaultConfig() {
    return sDefaultConfig;
  }
}
