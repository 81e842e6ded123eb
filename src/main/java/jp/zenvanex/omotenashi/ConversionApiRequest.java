/*
 * Sends a one-time install (conversion) measurement to the Install endpoint and records the
 * install ID the server returns. sendConversion checks the API mode switch, stores the app viewer
 * ID, and sends only when InstallIdPreferences reports no completed conversion. The body is built
 * from device details, the ANDROID_ID read at construction, stored preferences and advertising ID
 * state. A response carrying INSTALL_ID is passed to InstallIdPreferences.setConversionCompleted.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンバージョン測定のAPI。
 */
class ConversionApiRequest extends AbstractApiRequest {

    @NonNull
    private final String mAndroidId;

    private static final String ENDPOINT = "Install";

    /**
     * コンストラクタ。
     */
    private ConversionApiRequest() {
        super();
        // ANDROID_ID is read once at construction, so every body built from this instance reuses
        // the same value.
        this.mAndroidId = Settings.Secure.getString(Component.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * コンバージョン測定APIのリクエストを送信します。
     *
     * @param appViewerId appViewerId
     */
    @MainThread
    public static void sendConversion(@NonNull String appViewerId) {

        // When the mode is off, nothing is stored or sent, including the app viewer ID.
        if (!ApiRequestMode.isEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // APP_VIEWER_IDを保存
        AppViewerIdPreference.set(appViewerId);

        // 計測
        Context context = Component.getInstance().getContext();
        // The ID is stored before this check, so it is saved even when the conversion is already
        // done; getBody later reads it back through safeGet.
        if (InstallIdPreferences.isConversionCompleted(context)) {
            OmoteLog.i("Conversion is already done (ID=%s)", InstallIdPreferences.getInstallId(context));
        } else {
            // The wait task is given REFERRER as its only wait target, and getBody reads the
            // referrer preference that ReferrerReceiver writes.
            ConversionApiRequest request = new ConversionApiRequest();
            request.doSend(
                    new OmotenashiApiWaitTask(
                            request,
                            EnumSet.of(OmotenashiApiWaitTask.WaitTarget.REFERRER),
                            false,
                            ReadTimeout.NORMAL
                    ),
                    false);
        }
    }

    /**
     * テスト専用のインスタンスを生成するファクトリメソッド。
     *
     * @return 生成したインスタンス
     */
    @NonNull
    public static ConversionApiRequest getInstanceForTest() {
        return new ConversionApiRequest();
    }

    @Override
    @NonNull
    public ApiRequestBody getBody() {
        final UrlEncodedApiRequestBody.Builder bb = new UrlEncodedApiRequestBody.Builder();
        bb.addParam("DEVICE_MODEL", Build.DEVICE);
        bb.addParam("OS", "Android");
        bb.addParam("OS_VERSION", Build.VERSION.RELEASE);
        bb.addParam("CARRIER", Build.BRAND);
        bb.addParam("SCREEN_SIZE", FingerprintUtil.getScreenSizeDescription());
        bb.addParam("IP_ADDRESS", FingerprintUtil.getIpAddress());
        bb.addParam("DEVICE_INFO", FingerprintUtil.getDeviceInfoHash());
        bb.addParam("ANDROID_ID", mAndroidId);
        bb.addParam("APP_VIEWER_ID", AppViewerIdPreference.safeGet());
        bb.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        // Tracking availability is sent as "1" or "0", not as a boolean word.
        bb.addParam("AD_TRACKING_ENABLED", (AdvertisingId.getInstance().isAdTrackingAvailable()) ? "1" : "0");

        final String referrer = ReferrerPreference.safeGet();
        // INSTALL_REFERRER is left out entirely when no referrer is stored, rather than sent
        // empty.
        if (!referrer.isEmpty()) {
            bb.addParam("INSTALL_REFERRER", referrer);
        }
        return bb.build();
    }

    @Override
    @NonNull
    public ApiRequestHeader getHeader() {
        return new OmotenashiApiRequestHeader();
    }

    @Override
    @NonNull
    public ApiRequestUrl getUrl() {
        return new OmotenashiApiRequestUrl(ENDPOINT);
    }

    @Override
    public void onRequestSuccess(@NonNull String responseBody) {

        OmoteLog.i(responseBody);

        try {
            final JSONObject json = new JSONObject(responseBody);
            // A response without INSTALL_ID, or one that is not JSON, is only logged, and
            // setConversionCompleted is not called for it.
            final String installId = json.getString("INSTALL_ID");
            InstallIdPreferences.setConversionCompleted(Component.getInstance().getContext(), installId);
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

}
