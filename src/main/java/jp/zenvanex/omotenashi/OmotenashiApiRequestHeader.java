/*
 * Builds the fixed set of header values sent with each SDK API request. The constructor fills one
 * map with the app identity, salt, environment, install and viewer IDs, versions, OS name, event
 * date and retry count, and the getters read back from that map. The retry count is stored as text
 * and parsed back when read.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.ApiRequestHeader;

/**
 * ApiRequest の Header を構築するクラスです。
 */
class OmotenashiApiRequestHeader implements ApiRequestHeader {
  private static final String APP_ID_KEY = "App-id";
  private static final String APP_VERSION_KEY = "App-version";
  private static final String APP_SALT_KEY = "App-salt";
  private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
  private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
  private static final String EVENT_DATE_KEY = "Event-date";
  private static final String INSTALL_ID_KEY = "Install-id";
  private static final String OS_KEY = "Os";
  private static final String RETRY_COUNT_KEY = "Retry-count";
  private static final String SDK_EDITION_KEY = "Sdk-edition";
  private static final String SDK_VERSION_KEY = "Sdk-version";
  private static final String SERVER_URL_KEY = "Server-url";
  private final Map<String, String> mHeaders = new HashMap<>();

  /**
   * 現在日時とリトライ回数 0 で ApiRequestHeader を生成します。
   */
  public OmotenashiApiRequestHeader() {
    // The event date comes from ApiUtil.now() and the retry count starts at 0.
    this(ApiUtil.now(), 0);
  }

  public OmotenashiApiRequestHeader(@NonNull final String eventDate, final int retryCount) {
    setCommonHeaders(eventDate, retryCount);
  }

  private void setCommonHeaders(@NonNull final String eventDate, final int retryCount) {
    final ConfigReader configReader =
        new ConfigReader(ConfigManager.getDefaultConfig());
    final String appOptions = configReader.getAppOptions();
    final String appId = configReader.getAppId();
    final String appViewerId = AppViewerIdPreference.safeGet();
    // An empty ID is only logged; the header is still built and carries an empty App-viewer-id.
    if (appViewerId.length() == 0) {
      OmoteLog.e("AppViewer ID が空です。インストール計測が行われていない可能性があります。");
    }

    mHeaders.put(APP_ID_KEY, appId);
    mHeaders.put(SERVER_URL_KEY, OmoteServerUrl.getUriString());
    // The salt is looked up by key on the config directly, not through ConfigReader like the app
    // ID and options.
    mHeaders.put(APP_SALT_KEY, ConfigManager.getDefaultConfig().get(
        "OMOTENASHI_SDK_APP_SALT"));
    mHeaders.put(ENVIRONMENT_MODE_KEY, appOptions);
    mHeaders.put(INSTALL_ID_KEY, ApiUtil.STABLE_INSTALL_ID);
    mHeaders.put(APP_VERSION_KEY, ApiUtil.getAppVersion());
    mHeaders.put(EVENT_DATE_KEY, eventDate);
    mHeaders.put(SDK_VERSION_KEY, BuildConfigBridge.VERSION_NAME);
    mHeaders.put(SDK_EDITION_KEY, BuildConfigBridge.EDITION_NAME);
    mHeaders.put(APP_VIEWER_ID_KEY, appViewerId);
    mHeaders.put(OS_KEY, "Android");
    mHeaders.put(RETRY_COUNT_KEY, String.valueOf(retryCount));
  }

  @Override
  @NonNull
  public String getEventDate() {
    return mHeaders.get(EVENT_DATE_KEY);
  }

  @NonNull
  @Override
  public Map<String, String> getParams() {
    // Callers get a read-only view of the live map, so they cannot add or change headers.
    return Collections.unmodifiableMap(mHeaders);
  }

  @Override
  public int getRetryCount() {
    // For example, a header built with retryCount 2 stores "2", which parses back to 2; a value
    // that does not parse is logged and yields 0.
    final String num = mHeaders.get(RETRY_COUNT_KEY);
    try {
      return Integer.parseInt(num);
    } catch (NumberFormatException e) {
      OmoteLog.e("Invalid Number: %s", num);
    }
    return 0;
  }
}
