/*
 * Reads the application's manifest meta-data once, in the constructor, and answers every setting
 * from that Bundle. The keys cover the sender ID, the notification icon, and the channel id and
 * name that PushRemoteNotifier uses on Android 8.0 and later.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * The push settings of the app, read from the <meta-data> of its manifest.
 */
class ConfigModel {

    private static final String FCM_SENDER_ID = "FCM_SENDER_ID";
    private static final String NOTIFICATION_ICON = "PUSH_NOTIFICATION_ICON";
    private static final String NOTIFICATION_CHANNEL_ID = "PUSH_NOTIFICATION_CHANNEL_ID";
    private static final String NOTIFICATION_CHANNEL_NAME = "PUSH_NOTIFICATION_CHANNEL_NAME";

    @NonNull
    private final Bundle mMetaData;

    ConfigModel(@NonNull Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
        }
        // If the package lookup fails or the app has no meta-data, an empty Bundle is kept, so
        // every getter still works and returns its missing-value default.
        mMetaData = metaData != null ? metaData : new Bundle();
    }

    @Nullable
    String getSenderId() {
        return mMetaData.getString(FCM_SENDER_ID);
    }

    int getNotificationIcon() {
        // Bundle.getInt yields 0 when the key is missing or does not hold an int.
        return mMetaData.getInt(NOTIFICATION_ICON);
    }

    @Nullable
    String getNotificationChannelId() {
        return mMetaData.getString(NOTIFICATION_CHANNEL_ID);
    }

    @Nullable
    String getNotificationChannelName() {
        return mMetaData.getString(NOTIFICATION_CHANNEL_NAME);
    }
}
