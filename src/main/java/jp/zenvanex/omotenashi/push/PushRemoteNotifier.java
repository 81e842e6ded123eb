/*
 * Each call to show posts one notification. It takes the notification id from the message id,
 * wraps the given intent as the tap action, and on Android 8.0 and later creates the channel
 * first. Title and body come from the message and the small icon from ConfigModel.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Shows a data message as a status-bar notification whose tap starts the given intent.
 */
class PushRemoteNotifier {

    @NonNull
    private final Context mContext;
    @NonNull
    private final PushRemoteDataModel mDataModel;
    @NonNull
    private final Intent mIntent;

    PushRemoteNotifier(@NonNull Context context, @NonNull PushRemoteDataModel dataModel, @NonNull Intent intent) {
        mContext = context;
        mDataModel = dataModel;
        mIntent = intent;
    }

    void show(@NonNull ConfigModel model) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message id is the notification id, so a message sent again replaces its notification.
        int id = mDataModel.getId().hashCode();
        // The same id serves as the PendingIntent request code, so each message id gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one already made for that id.
        PendingIntent tapIntent = PendingIntent.getActivity(mContext, id, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so doing it on every
            // show is allowed.
            manager.createNotificationChannel(new NotificationChannel(model.getNotificationChannelId(),
                    model.getNotificationChannelName(), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, model.getNotificationChannelId());
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(model.getNotificationIcon())
                .setContentTitle(mDataModel.getTitle())
                .setContentText(mDataModel.getBody())
                .setStyle(new Notification.BigTextStyle().bigText(mDataModel.getBody()))
                .setAutoCancel(true)
                .setContentIntent(tapIntent);
        manager.notify(id, builder.build());
    }
}
