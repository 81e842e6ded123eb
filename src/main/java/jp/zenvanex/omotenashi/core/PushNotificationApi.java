/*
 * Turns three push-notification facts into measurement events with fixed IDs 10001 to 10003 and
 * fixed action names. The push data travels in the generic event fields (label, order ID, SKU and
 * item name), with price and quantity 0 and a null currency. The enabled-state and token reports
 * go through sendSystemEvent with the longer read timeout and pass the caller's listener. The
 * launch report uses sendEvent and passes no listener.
 */
package jp.zenvanex.omotenashi.core;

import org.json.JSONObject;

/**
 * プッシュ通知の計測用API群を提供します。
 */
class PushNotificationApi {
    static final int PUSH_NOTIFICATION_EVENT_ID = 10001;
    static final int SEND_UUID_DEVICE_TOKEN_EVENT_ID = 10002;
    static final int IS_ENABLED_PUSH_EVENT_ID = 10003;

    private static final String PUSH_NOTIFICATION_ACTION = "LaunchFromNotification";
    private static final String SEND_UUID_DEVICE_TOKEN_EVENT_ACTION = "PushDeviceTokenReceived";
    private static final String IS_ENABLED_PUSH_EVENT_ACTION = "IsEnabledPush";
    private static final String IS_ENABLED_PUSH_EVENT_ON = "ON";
    private static final String IS_ENABLED_PUSH_EVENT_OFF = "OFF";
    private static final String IS_ENABLED_PUSH_EVENT_DEVICE_ID = "1";

    /**
     * プッシュ通知設定の可否を送信します。
     *
     * @param isEnable trueの場合、プッシュ通知を有効にする
     * @param isSandbox Trueのときデバッグ用として送信
     * @param listener リクエスト成功後のコールバック。
     */
    public static void sendIsEnablePush(
            boolean isEnable, boolean isSandbox, final EventApiListener listener) {

        // "ON" or "OFF" is sent as ITEM_NAME, and the constant "1" is sent as SKU.
        String label = isEnable ? IS_ENABLED_PUSH_EVENT_ON : IS_ENABLED_PUSH_EVENT_OFF;
        OmoteLog.i("プッシュ通知の可不可を送信します");
        OmoteLog.i("設定 = %s", label);

        EventApiRequest.sendSystemEvent(
                IS_ENABLED_PUSH_EVENT_ID,
                IS_ENABLED_PUSH_EVENT_ACTION,
                "",
                "",
                IS_ENABLED_PUSH_EVENT_DEVICE_ID,
                label,
                0,
                0,
                null,
                isSandbox,
                listener);
    }
        
    /**
     * プッシュ通知に起因するアプリの起動を計測します。
     *
     * @param id 通知のIDです。管理画面で設定された識別ID、または独自のキャンペーンIDなどがセットされます
     * @param message 後でレポートで確認できます
     * @param isSandbox Trueのときデバッグ用として送信
     * @param extra 後でデータに照らし合わせることができるものであれば何でもよい
     *             （シリアル番号、機種情報、OSバージョンなど）
     */
    public static void sendLaunchFromNotification(
            String id, String message, boolean isSandbox, JSONObject extra) {
        OmoteLog.i("プッシュ通知からの起動計測をおこないます。");
        OmoteLog.i("メッセージ id = %s, message = %s, extra = %s",
                id, message, extra);
        // The id is sent as LABEL, the extra JSON text as SKU ("" when extra is null) and the
        // message as ITEM_NAME.
        EventApiRequest.sendEvent(
                PUSH_NOTIFICATION_EVENT_ID,
                PUSH_NOTIFICATION_ACTION,
                id,
                "", // ORDER_ID
                extra == null ? "" : extra.toString(),
                message,
                0,
                0,
                null,
                isSandbox,
                null);
    }

    /**
     * UUIDとデバイストークン送信メソッド用です。
     *
     * @param uid 登録ID
     * @param countryCode 国コード
     * @param isSandbox Trueのときデバッグ用として送信
     * @param listener リクエスト成功後のコールバック。
     */
    public static void sendUidAndToken(
            String uid, String countryCode, boolean isSandbox, final EventApiListener listener) {
        // A null uid is only logged; the send still goes ahead with it as the item name.
        if (uid == null) {
            OmoteLog.i("登録IDがnullです！");
        }
        // countryCode must be non-null because isEmpty is called on it. An empty code stops the
        // send, and the listener is never called.
        if (countryCode.isEmpty()) {
            OmoteLog.w("Country code should not be empty. (Registration Token is not sent.)");
            return;
        }
        OmoteLog.i("プッシュ通知用IDを送信します");
        OmoteLog.i("登録ID = %s", uid);

        // The country code is sent as ORDER_ID and the uid as ITEM_NAME.
        EventApiRequest.sendSystemEvent(
            SEND_UUID_DEVICE_TOKEN_EVENT_ID,
            SEND_UUID_DEVICE_TOKEN_EVENT_ACTION,
			"",
			countryCode,
			"",
			uid,
            0,
            0,
			null,
            isSandbox,
            listener);
    }
}
