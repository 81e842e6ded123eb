/*
 * Maps the app ID and the app options to their fixed keys and reads them from the Config it is
 * given; either may be null, as Config.get allows.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Manifest の <meta-data> に書かれたアプリの設定を読む。
 */
class ConfigReader {
  private static final String APP_ID_KEY = "OMOTENASHI_SDK_APP_ID";
  private static final String APP_OPTIONS_KEY = "OMOTENASHI_SDK_APP_OPTIONS";
  @NonNull
  private final Config mConfig;

  ConfigReader(@NonNull Config config) {
    mConfig = config;
  }

  @Nullable
  String getAppId() {
    return mConfig.get(APP_ID_KEY);
  }

  @Nullable
  String getAppOptions() {
    return mConfig.get(APP_OPTIONS_KEY);
  }
}
