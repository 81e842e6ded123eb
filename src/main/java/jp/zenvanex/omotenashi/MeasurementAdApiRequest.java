/*
 * Sends an ad-cost measurement for one ad ID to the MeasurementAd endpoint and opens the redirect
 * URL the server answers with. sendMeasurementAd builds the request with the caller's context and
 * optional listener and passes it to doSend through an OmotenashiApiTask. The body carries device
 * details, the ad ID and advertising ID state. onRequestSuccess parses the redirect, opens it in a
 * viewing activity when it is an http or https URL, and only then tells the listener.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiRequestBody;
import jp.zenvanex.omotenashi.http.ApiRequestHeader;
import jp.zenvanex.omotenashi.http.ApiRequestUrl;
import jp.zenvanex.omotenashi.http.ReadTimeout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告費用計測のAPI。
 */
class MeasurementAdApiRequest extends AbstractApiRequest {

    /**
     * Kept to open the redirect target after the response arrives, so it must still be usable at
     * that point.
     */
    @NonNull
    private final Context mContext;
    private final int mAdId;
    /**
     * May be null; the test factory always passes null.
     */
    @Nullable
    private final MeasurementAdApiListener mListener;

    private static final String ENDPOINT = "MeasurementAd";
    private static final String KEY_AD_ID = "AD_ID";

    /**
     * コンストラクタ。
     *
     * @param context  リダイレクト先を開くためのコンテキスト
     * @param adId     ID
     * @param listener リクエストの処理結果を通知するリスナー
     */
    private MeasurementAdApiRequest(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {
        super();
        this.mContext = context;
        this.mAdId = adId;
        this.mListener = listener;
    }

    /**
     * 広告費用計測APIのリクエストを送信します。
     *
     * @param context  リダイレクト先を開くためのコンテキスト
     * @param adId     ID
     * @param listener HTTPリクエストの結果を返す
     */
    @MainThread
    public static void sendMeasurementAd(@NonNull Context context, int adId, @Nullable MeasurementAdApiListener listener) {

        final MeasurementAdApiRequest request = new MeasurementAdApiRequest(context, adId,listener);
        request.doSend(
                new OmotenashiApiTask(
                        request,
                        true,
                        ReadTimeout.NORMAL
                ),
                true
        );
    }

    /**
     * テスト専用のインスタンスを生成するファクトリメソッド。
     *
     * @return 生成したインスタンス
     */
    @NonNull
    public static MeasurementAdApiRequest getInstanceForTest(@NonNull Context context, int adId) {
        return new MeasurementAdApiRequest(context, adId, null);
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
        // The ad ID goes out as its decimal string, e.g. 42 becomes "42".
        bb.addParam(KEY_AD_ID, String.valueOf(this.mAdId));
        bb.addParam("ADVERTISING_ID", AdvertisingId.getInstance().getAdvertisingId());
        bb.addParam("AD_TRACKING_ENABLED", (AdvertisingId.getInstance().isAdTrackingAvailable()) ? "1" : "0");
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
        try {
            final JSONObject json = new JSONObject(responseBody);
            // A response lacking the redirect key throws here and ends in the catch below.
            final String destinationUrl = json.getString("redirect");
            // isNetworkUrl accepts only http and https URLs, so other schemes or an empty string
            // are logged and not opened.
            if (URLUtil.isNetworkUrl(destinationUrl)) {
                OmoteLog.i("Redirect URI: %s", destinationUrl);

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(destinationUrl));
                // NEW_TASK lets startActivity work when mContext is not an Activity, such as an
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mContext.startActivity(intent);

                // The listener hears only about a redirect that was actually started; an invalid
                // URL or a JSON error produces no callback.
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            } else {
                OmoteLog.w("Redirect URI is invalid: %s", destinationUrl);
            }
        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }
    }

}
