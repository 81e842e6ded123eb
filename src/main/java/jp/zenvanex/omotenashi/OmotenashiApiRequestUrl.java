/*
 * Builds the URL for each API request by starting from an ApiRequestUrl base and appending query
 * parameters that identify the app, the install, the viewer, the SDK and the attempt. One
 * constructor serves a first attempt: it targets an endpoint under the server URI, with retry
 * count 0 and the current time. The other rebuilds a URL from a stored Uri, using the retry count
 * and event date recorded earlier.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.http.ApiRequestUrl;

class OmotenashiApiRequestUrl extends ApiRequestUrl {
    private static final String APP_ID_KEY = "APP_ID";
    private static final String INSTALL_ID_KEY = "INSTALL_ID";
    private static final String EVENT_DATE_KEY = "EVENT_DATE";
    private static final String RETRY_COUNT_KEY = "RETRY_COUNT";
    private static final String APP_VIEWER_ID_KEY = "APP_VIEWER_ID";
    private static final String SDK_VERSION = "SDK_VERSION";
    private static final String SDK_EDITION = "SDK_EDITION";

    /**
     * Used when a request is rebuilt, so the caller supplies the attempt number and the original
     * event date instead of fresh ones.
     */
    public OmotenashiApiRequestUrl(@NonNull final Uri uri, int retryCount, @NonNull String eventDate) {
        super(uri);
        setStandardQueryParam(retryCount, eventDate);
    }

    public OmotenashiApiRequestUrl(@NonNull final String endpoint) {
        super(OmoteServerUrl.getUri(), endpoint);
        setStandardQueryParam(0, ApiUtil.now());
    }

    /**
     * Reads the app ID and the viewer ID each time it runs. The viewer ID may still be empty at
     * this point. The pairs land in the query string in the order they are appended below.
     */
    private void setStandardQueryParam(int retryCount, @NonNull String eventDate) {
        String appId = new ConfigReader(ConfigManager.getDefaultConfig()).getAppId();

        String appViewerId = AppViewerIdPreference.safeGet();

        getBuilder().appendQueryParameter(APP_ID_KEY, appId);
        getBuilder().appendQueryParameter(INSTALL_ID_KEY, ApiUtil.STABLE_INSTALL_ID);
        getBuilder().appendQueryParameter(EVENT_DATE_KEY, eventDate);
        getBuilder().appendQueryParameter(RETRY_COUNT_KEY, String.valueOf(retryCount));
        getBuilder().appendQueryParameter(APP_VIEWER_ID_KEY, appViewerId);
        getBuilder().appendQueryParameter(SDK_VERSION, BuildConfigBridge.VERSION_NAME);
        getBuilder().appendQueryParameter(SDK_EDITION, BuildConfigBridge.EDITION_NAME);
    }
}
