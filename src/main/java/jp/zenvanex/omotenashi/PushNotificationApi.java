/*
 * Sends three push-notification events through EventApiRequest: the user's permission setting, a
 * launch from a notification, and the registration token with its country code. Each event uses a
 * fixed event ID and action name. RequestResponse maps the same three IDs back to request types,
 * so changing an ID here changes how responses are classified.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

class PushNotificationApi {

    // Server定義値
    // 起動計測イベント (プッシュ通知起動)
    static final int PUSH_NOTIFICATION_EVENT_ID = 10001;

    // デバイストークンを送信するイベント
    static final int SEND_UUID_DEVICE_TOKEN_EVENT_ID = 10002;
    private static final String SEND_UUID_DEVICE_TOKEN_EVENT_ACTION = "PushDeviceTokenReceived";

    // プッシュ通知の可不可を送信するイベント
    private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
    static final int IS_ENABLED_PUSH_EVENT_ID = 10003;

    // Server定義値 ACTION片方につきeventIdは1つ
    private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";
    /**
     * Goes in the same argument slot that carries the extra JSON for the launch event.
     */
    private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";
    private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";
    private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";

    /**
     * プッシュ通知の可不可を送信する。
     *
     * @param isEnable プッシュ通知を許可している場合はtrue、していない場合はfalse
     */
    @MainThread
    public static void sendIsEnablePush(boolean isEnable, boolean isSandbox, @Nullable EventApiListener eventApiListener) {
        // Example: isEnable true sends the tag "ON", and false sends "OFF".
        String tag = isEnable ? IS_ENABLED_PUSH_EVENT_ON : IS_ENABLED_PUSH_EVENT_OFF;

        OmoteLog.i("プッシュ通知の可不可を送信します");
        OmoteLog.i("設定 = %s", tag);

        // Sent as a system event; isSandbox is passed through unchanged.
        EventApiRequest.sendSystemEvent(
                IS_ENABLED_PUSH_EVENT_ID,
                IS_ENABLED_PUSH_EVENT_ACTION,
                "",
                "",
                IS_ENABLED_PUSH_EVENT_DEVICE_ID,
                tag,
                0,
                0,
                null,
                isSandbox,
                eventApiListener);
    }

    /**
     * プッシュ通知から起動した場合の計測を送信する。
     *
     * @param messageId メッセージID
     * @param message プッシュ通知メッセージ
     * @param extra 追加情報 (JSON)
     */
    @MainThread
    public static void sendLaunchFromNotification(@NonNull String messageId, @NonNull String message, @Nullable JSONObject extra) {
        // Unlike the other two events, this one goes through sendEvent rather than
        // sendSystemEvent, is never sent as sandbox and has no listener. A null extra is sent as
        // an empty string.
        OmoteLog.i("プッシュ通知からの起動計測をおこないます。");
        OmoteLog.i("メッセージ id = %s, message = %s, extra = %s", messageId, message, extra);

        // 計測する
        EventApiRequest.sendEvent(
                PUSH_NOTIFICATION_EVENT_ID,
                PUSH_NOTIFICATION_ACTION,
                messageId,
                "",
                extra == null ? "" : extra.toString(),
                message,
                0,
                0,
                null,
                false,
                null);
    }

    /**
     * プッシュ通知用のRegistrationTokenを送信する。
     * 国コードが空の場合は送信しない。
     */
    @MainThread
    public static void sendUidAndToken(@Nullable String registrationToken, @NonNull String countryCode, boolean isSandbox, @Nullable EventApiListener eventApiListener) {
        // A null token is only logged. The event is still sent, carrying the null token, as long
        // as a country code is present.
        if (registrationToken == null) {
            OmoteLog.i("登録IDがnullです！");
        }

        // An empty country code returns before anything reaches EventApiRequest, so the listener
        // is not called.
        if (countryCode.isEmpty()) {
            OmoteLog.w("Country code should not be empty. (Registration Token is not sent.)");
            return;
        }

        OmoteLog.i("プッシュ通知用IDを送信します");
        OmoteLog.i("登録ID = %s", registrationToken);

        EventApiRequest.sendSystemEvent(
                SEND_UUID_DEVICE_TOKEN_EVENT_ID,
                SEND_UUID_DEVICE_TOKEN_EVENT_ACTION,
                "",
                countryCode,
                "",
                registrationToken,
                0,
                0,
                null,
                isSandbox,
                eventApiListener
        );
    }
}
