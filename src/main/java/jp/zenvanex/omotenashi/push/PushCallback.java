package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;

/**
 * The app's listener for remote notifications, registered with {@link PushInternal#setCallback}.
 * Called on the main thread.
 */
public interface PushCallback {

    /**
     * The model always has a non-empty id and body; its title may be empty.
     */
    void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel dataModel);

    void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel dataModel);
}
