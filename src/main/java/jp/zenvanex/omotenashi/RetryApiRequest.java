/*
 * Rebuilds a request from stored retry data: the URL string, the original event date, the retry
 * count and the already-encoded body. The event date and count are passed to both the URL object
 * and the header object, so a replayed request keeps its first event date. It overrides only the
 * three accessors and has no listener.
 */
package jp.zenvanex.omotenashi;

import android.net.Uri;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;

/**
 * AbstractRequestの具象クラスです。リトライ時のみ使用されます。
 */
public class RetryApiRequest extends AbstractApiRequest {
    private final OmotenashiApiRequestHeader mHeader;
    private final ApiRequestUrl mUrl;
    private final ApiRequestBody mBody;

    /**
     * The body string is handed over as it was stored and is not re-encoded here.
     */
    public RetryApiRequest(String url, String eventDate, int retryCount, String body) {
        mUrl = new OmotenashiApiRequestUrl(Uri.parse(url), retryCount, eventDate);
        mHeader = new OmotenashiApiRequestHeader(eventDate, retryCount);
        mBody = new UrlEncodedApiRequestBody(body);
    }

    @Override
    public ApiRequestBody getBody() {
        return mBody;
    }

    @Override
    public ApiRequestHeader getHeader() {
        return mHeader;
    }

    @Override
    public ApiRequestUrl getUrl() {
        return mUrl;
    }
}
