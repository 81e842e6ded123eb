/*
 * Holds fixed build values, such as the SDK version and edition strings that Omotenashi and the
 * request headers report.
 */
package jp.zenvanex.omotenashi;

/** ビルド設定の定数を保持するクラス。 */
@SuppressWarnings("unused")
public final class BuildConfigBridge {

  public static final String APPLICATION_ID = "jp.zenvanex.omotenashi.cocos2dx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "push";
  public static final boolean DEBUG = false;
  /**
   * DefaultConfig uses these two as fallback values for API_SERVER_URL and STG_API_SERVER_URL when
   * the manifest has none.
   */
  public static final String SERVER_URL_PROD = "https://push-analytics.example/api/v1";
  public static final String SERVER_URL_STG = "https://stg.push-analytics.example/api/v1";
  public static final String VERSION_NAME = "4.18.0";
  public static final int VERSION_CODE = 41800;
  public static final String EDITION_NAME = "P";
}
