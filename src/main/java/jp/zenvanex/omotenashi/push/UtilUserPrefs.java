/*
 * Keeps two push flags in a private SharedPreferences file: whether notifications are enabled,
 * default true, and whether the sandbox push environment is used, default false. Each call reopens
 * the preferences through the stored context. Setting the enabled flag also sends it, with the
 * current sandbox flag, through Omotenashi.sendIsEnablePush.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.OmoteCallback;
import jp.zenvanex.omotenashi.OmoteErrorStatus;
import jp.zenvanex.omotenashi.Omotenashi;

import org.json.JSONObject;

/*package*/ class UtilUserPrefs {

    private static final String PREFERENCE_KEY_NOTIFICATIONSENABLED = "notificationsEnabled";     // 通知有効 true / 無効 false
    private static final String PREFERENCE_KEY_ISPUSHSANDBOX = "isPushSandbox";                   // 開発用プッシュ true / 本番 false
    /**
     * Used as the preferences file name. With a different name, values stored under the old one
     * would no longer be read.
     */
    private final String _prefix = "com_unicon_ltd_konect_sdk_push";
    /**
     * The context is held for this object's lifetime, and every read and write goes through it.
     */
    private Context _context;

    /**
     * コンストラクタ
     */
    public UtilUserPrefs(@NonNull Context context) {
        _context = context;
    }


    /**
     * NotificationsEnabledの取得
     *
     * @return NotificationsEnabled
     */
    public boolean isNotificationsEnabled() {
        final SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        // A value that was never written reads as enabled.
        return pref.getBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, true);
    }

    /**
     * PushSandboxの取得
     *
     * @return PushSandbox
     */
    public boolean isPushSandbox() {
        final SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);

        // A value that was never written reads as production, not sandbox.
        return pref.getBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, false);
    }

    /**
     * PushSandboxの設定
     *
     * @param isPushSandbox true = 開発用プッシュ / false = 本番
     */
    public void setIsPushSandbox(boolean isPushSandbox) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_ISPUSHSANDBOX, isPushSandbox);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a following read in the same process sees the new value.
        editor.apply();
    }

    /**
     * NotificationsEnabledの設定
     *
     * @param enabled true = 有効 / false = 無効
     */
    public void setNotificationsEnabled(final boolean enabled) {
        SharedPreferences pref = _context.getSharedPreferences(_prefix, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREFERENCE_KEY_NOTIFICATIONSENABLED, enabled);
        editor.apply();

        // The send happens on every call, even when the value is unchanged. Both callback methods
        // are empty, so the outcome is not acted on and the local flag stays as written either
        // way.
        Omotenashi.sendIsEnablePush((enabled), isPushSandbox(),  new OmoteCallback() {
            @Override
            public void onFailure(@NonNull OmoteErrorStatus status) {}

            @Override
            public void onSuccess(@NonNull JSONObject response) {}
        });
    }

}
