/*
 * Builds and sends the session (launch measurement) request, which reports device details to the
 * Session endpoint. sendSession is the entry point and returns early when ApiRequestMode is off.
 * Otherwise it hands the request to a wait task, which holds the send until an AppViewerId exists
 * and queues the request for retry on a timeout. The header, body and URL are built fresh on each
 * getter call.
 */
package jp.zenvanex.omotenashi;

import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * 起動計測API
 */
class SessionApiRequest extends AbstractApiRequest {
    static final String ENDPOINT = "Session";

    /**
     * Returns a new request without sending it, so its getters can be called directly.
     */
    @NonNull
    public static SessionApiRequest getInstanceForTest() {
        return new SessionApiRequest();
    }

    /**
     * セッション発行リクエストを送信する。
     */
    @MainThread
    public static void sendSession() {
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、起動計測を行いません。");
            return;
        }

        final SessionApiRequest request = new SessionApiRequest();
        // CONVERSION makes the task wait up to 30 s for an AppViewerId before sending. The true
        // argument turns on retry after a timeout.
        final OmotenashiApiWaitTask task = new OmotenashiApiWaitTask(
                request, EnumSet.of(OmotenashiApiWaitTask.WaitTarget.CONVERSION),
                true, ReadTimeout.NORMAL
        );
        request.doSend(task, false);
    }

    private SessionApiRequest() {}

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    @NonNull
    public ApiRequestBody getBody() {
        // The builder already holds the common ID parameter before these are added.
        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();

        builder.addParam("DEVICE_MODEL", Build.DEVICE);
        builder.addParam("OS", "Android");
        builder.addParam("OS_VERSION", Build.VERSION.RELEASE);
        builder.addParam("CARRIER", Build.BRAND);
        builder.addParam("SCREEN_SIZE", ApiUtil.getScreenSizeDescription());

        // IPアドレス
        builder.addParam("IP_ADDRESS", ApiUtil.getIpAddress());

        // デバイス情報ハッシュ
        builder.addParam("DEVICE_INFO",
                FingerprintUtil.getDeviceInfoHash()
        );

        // AppViewerId
        builder.addParam("APP_VIEWER_ID", AppViewerIdPreference.safeGet());

        return builder.build();
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        // Each call returns a new URL carrying retry count 0 and the current event date.
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }
}
