/*
 * Fills a map with the fixed set of request header fields once, at construction: values from
 * Config, the viewer ID, the app version, the event date, the SDK and OS names and the retry
 * count. Is-sandbox is added only in sandbox mode. Because every value is captured then, a header
 * object reflects the state at the moment it was built. Callers get a read-only view, and the
 * retry count is read back by parsing its stored text.
 */
package jp.zenvanex.omotenashi.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.http.ApiRequestHeader;

class OmotenashiApiRequestHeader implements ApiRequestHeader {
    private static final String APP_ID_KEY = "App-id";
    private static final String SERVER_URL_KEY = "Server-url";
    private static final String APP_SALT_KEY = "App-salt";
    private static final String ENVIRONMENT_MODE_KEY = "Environment-mode";
    private static final String INSTALL_ID_KEY = "Install-id";
    private static final String APP_VERSION_KEY = "App-version";
    private static final String EVENT_DATE_KEY = "Event-date";
    private static final String APP_VIEWER_ID_KEY = "App-viewer-id";
    private static final String SDK_VERSION_KEY = "Sdk-version";
    private static final String OS_KEY = "Os";
    private static final String RETRY_COUNT_KEY = "Retry-count";
    private static final String SANDBOX_KEY = "Is-sandbox";

    private final Map<String, String> mHeaders;

    /**
     * Used for first attempts: it stamps the current time and a retry count of 0.
     */
    public OmotenashiApiRequestHeader() {
        this(ApiUtil.now(), 0);
    }

    /**
     * @param eventDateString 日付の文字列表現
     * @param retryCount リトライ回数
     */
    public OmotenashiApiRequestHeader(String eventDateString, int retryCount) {
        mHeaders = new HashMap<>();
        setCommonHeaders(eventDateString, retryCount);
    }

    private void setCommonHeaders(String eventDateString, int retryCount) {
        Config config = Component.getInstance().getConfig();
        String appViewerId = Component.getInstance().getPreference().getAppViewerId();

        // An empty viewer ID is only logged; the header is still built and sends the empty value.
        if (appViewerId.length() == 0) {
            OmoteLog.e("AppViewer ID が空です。インストール計測が行われていない可能性があります。");
        }

        mHeaders.put(APP_ID_KEY, config.getAppId());
        mHeaders.put(SERVER_URL_KEY, config.getServerUrlString());
        mHeaders.put(APP_SALT_KEY, config.getAppSalt());
        mHeaders.put(ENVIRONMENT_MODE_KEY, config.getAppOption());
        mHeaders.put(INSTALL_ID_KEY, ApiUtil.STABLE_INSTALL_ID);
        mHeaders.put(APP_VERSION_KEY, ApiUtil.getAppVersion());
        mHeaders.put(EVENT_DATE_KEY, eventDateString);
        mHeaders.put(SDK_VERSION_KEY, "4.23.0");
        mHeaders.put(APP_VIEWER_ID_KEY, appViewerId);
        mHeaders.put(OS_KEY, "Android");
        mHeaders.put(RETRY_COUNT_KEY, String.valueOf(retryCount));

        // Follows the global Omotenashi.isSandbox() setting, which is independent of the per-event
        // IS_SANDBOX body field.
        if (Omotenashi.isSandbox()) {
            mHeaders.put(SANDBOX_KEY, "1");
        }
    }

    @Override
    public String getEventDate() { return mHeaders.get(EVENT_DATE_KEY); }

    @Override
    public Map<String, String> getParams() { return Collections.unmodifiableMap(mHeaders); }

    @Override
    public int getRetryCount() {
        // The stored text comes from String.valueOf(retryCount). For example, a count of 3 is
        // stored as "3" and parsed back to 3.
        String countString = mHeaders.get(RETRY_COUNT_KEY);
        try {
            return Integer.parseInt(countString);
        } catch (NumberFormatException e) {
            OmoteLog.e("Invalid Number: %s", countString);
            return 0;
        }
    }
}
