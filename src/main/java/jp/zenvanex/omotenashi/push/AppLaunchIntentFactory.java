/*
 * Copies a data message into a Bundle under public key constants, so the receiving app reads the
 * values back by the same names.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * The extras that a tapped remote notification hands to the app through AppLauncherActivity.
 */
public class AppLaunchIntentFactory {

    public static final String EXTRA_NOTIFICATION_ID = "omotenashi_notification_id";
    public static final String EXTRA_MESSAGE = "omotenashi_message";
    public static final String EXTRA_V2 = "omotenashi_v2";
    public static final String EXTRA_EXTRA = "omotenashi_extra";

    @NonNull
    static Bundle createBundleExtra(@NonNull PushRemoteDataModel dataModel) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_NOTIFICATION_ID, dataModel.getId());
        bundle.putString(EXTRA_MESSAGE, dataModel.getBody());
        // v2 and extra are optional. When one is absent its key is left out of the bundle; when
        // present it travels as JSON text from toString.
        if (dataModel.getV2() != null) {
            bundle.putString(EXTRA_V2, dataModel.getV2().toString());
        }
        if (dataModel.getExtra() != null) {
            bundle.putString(EXTRA_EXTRA, dataModel.getExtra().toString());
        }
        return bundle;
    }
}
