/*
 * Static facade that applications call to set up the SDK and send its measurement requests. setUp
 * stores the Context in Component, and most other calls first check Component.isInitialized,
 * either throwing IllegalStateException or, for sendUidAndToken and setCallbackBlock, logging or
 * silently returning. The version and edition getters and the debug switches have no such check.
 * Work beyond the checks goes to the preference, request-mode, push and session classes.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * おもてなしSDKのAPIエントリーポイントクラスです。
 */
public final class Omotenashi {

  private Omotenashi() {
  }

  public static void deleteAppViewerId() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    AppViewerIdPreference.delete();
  }

  @NonNull
  public static String getAppViewerId() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    // safeGet is the same accessor the request header uses, and the header logs an error when it
    // returns an empty string.
    return AppViewerIdPreference.safeGet();
  }

  @NonNull
  public static String getSdkEdition() {
    return BuildConfigBridge.EDITION_NAME;
  }

  @NonNull
  public static String getSdkVersion() {
    return BuildConfigBridge.VERSION_NAME;
  }

  @NonNull
  public static String getServerUrl() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    return OmoteServerUrl.getUriString();
  }

  public static boolean isRequestEnabled() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    return ApiRequestMode.isEnabled();
  }

  /**
   * AppViewer ID を保存します。
   * API 通信モードが停止されている場合は何もしません。
   *
   * @param appViewerId 保存する AppViewer ID
   */
  @MainThread
  public static void sendConversion(@NonNull String appViewerId) {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    // With request mode off the ID is not stored at all; the call only logs and returns.
    if (!ApiRequestMode.isEnabled()) {
      OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
      return;
    }
    AppViewerIdPreference.set(appViewerId);
  }

  /**
   * PN設定の有無を送信します。
   *
   * @param enabled PN送信を許可するかどうか
   */
  @MainThread
  public static void sendIsEnablePush(final boolean enabled,
      final boolean isSandbox, @Nullable final EventApiListener eventApiListener) {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    PushNotificationApi.sendIsEnablePush(enabled, isSandbox, eventApiListener);
  }

  /**
   * 通知タップ時のイベント計測を行います。
   *
   * @param notificationId 通知ID
   * @param screen         遷移先画面ID
   * @param launchUri      遷移先情報
   */
  @MainThread
  public static void sendLaunchFromNotification(
      @NonNull String notificationId,
      @NonNull String screen,
      @Nullable JSONObject launchUri) {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    PushNotificationApi.sendLaunchFromNotification(notificationId, screen, launchUri);
  }

  /**
   * セッション計測を行います。
   */
  @MainThread
  public static void sendSession() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    SessionApiRequest.sendSession();
  }

  /**
   * PNのための UID とトークンを送信します。
   * setUp 前、またはいずれかが空の場合は送信しません。
   *
   * @param uid   UID
   * @param token トークン
   */
  @MainThread
  public static void sendUidAndToken(@NonNull final String uid,
      @NonNull final String token, final boolean isSandbox, @Nullable final EventApiListener eventApiListener) {
    if (!Component.isInitialized()) {
      OmoteLog.e("setUp が呼ばれていません。sendUidAndToken 呼び出しを中止しました。");
      return;
    }

    // Both strings must be non-empty; TextUtils.isEmpty also treats null as empty, so a null
    // passed despite @NonNull is dropped here too.
    if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
      OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
      return;
    }
    PushNotificationApi.sendUidAndToken(token, uid, isSandbox, eventApiListener);
  }


  public static void setCallbackBlock(@NonNull final CallbackBlock callbackBlock) {
    // Unlike most methods here, a call before setUp is dropped without an exception or log, so a
    // callback registered too early is lost.
    if (!Component.isInitialized()) {
      // setUp 前の呼び出しは無視する
      return;
    }
    Component.getInstance().setCallbackBlock(callbackBlock);
  }

  /**
   * デバッグログの出力有無を変更します。デフォルトでは無効になっています。
   *
   * @param sdkDebugMode true の場合のみ出力されます。
   */
  public static void setDebugLogEnabled(boolean sdkDebugMode) {
    OmoteLog.setDebugLogEnabled(sdkDebugMode);
  }

  /**
   * デバッグモードを設定します。デバッグログの出力有無も同じ値に設定されます。
   *
   * @param debugMode デバッグモードにするかどうか
   */
  public static void setDebugMode(boolean debugMode) {
    // The config flag and the log flag are set from one value, so setDebugMode(false) also turns
    // off logging enabled earlier by setDebugLogEnabled(true).
    ConfigManager.getDefaultConfig().setDebugMode(debugMode);
    setDebugLogEnabled(debugMode);
  }

  /**
   * API通信モードを設定します。
   */
  public static void setRequestEnabled(boolean enabled) {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    ApiRequestMode.setEnabled(enabled);
  }

  /**
   * SDKを初期化します。
   */
  @MainThread
  public static synchronized void setUp(@NonNull Context context) {
    OmoteLog.i("Omotenashi SDK version: %s", BuildConfigBridge.VERSION_NAME);
    // Checked here so a repeat call only logs, since Component.setUp would otherwise throw on an
    // already stored context.
    if (Component.isInitialized()) {
      OmoteLog.e("Omotenashi SDK は既に初期化済みです。");
      return;
    }
    Component.setUp(context);
    // Runs only after the context is stored, and only on a setUp that gets past the check above.
    FingerprintUtil.initialize();
  }

  /**
   * SDKの状態を破棄します。
   */
  public static synchronized void tearDown() {
    if (!Component.isInitialized()) {
      throw new IllegalStateException("setUp が呼ばれていません。");
    }
    // Clears the context and callback; after this, setUp may be called again.
    Component.tearDown();
  }
}
