/*
 * Picks one of two config keys on every call according to the debug flag, so changing debug mode
 * changes the URL returned from then on.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * API サーバの URL。デバッグモードではステージングの URL を使う。
 */
class OmoteServerUrl {
  private OmoteServerUrl() {
  }

  @NonNull
  static Uri getUri() {
    return Uri.parse(getUriString());
  }

  @NonNull
  static String getUriString() {
    final Config config = ConfigManager.getDefaultConfig();
    return config.get(config.isDebugMode() ? "STG_API_SERVER_URL" : "API_SERVER_URL");
  }
}
