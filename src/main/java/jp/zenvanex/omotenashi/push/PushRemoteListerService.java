/*
 * Handles Firebase data messages and new device tokens. The message, v2 and extra fields are each
 * parsed from JSON text and merged into one object wrapped in a PushRemoteDataModel. That model is
 * delivered to the registered PushCallback on the main thread. When the app is not in the
 * foreground, it is also shown as a notification whose intent opens AppLauncherActivity. New
 * tokens are forwarded to PushInternal for registration.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Map;

import jp.co.zenvanex.sdk.AppLauncherActivity;
import jp.zenvanex.omotenashi.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteListerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        final ConfigModel model = new ConfigModel(getApplicationContext());
        OmoteLog.v("Remote Notification Received: %s", data.toString());
        try {
            String message = data.get("message");
            String version = data.get("v2");
            String extra = data.get("extra");

            // A payload without a message field is dropped completely, with no callback and no
            // notification.
            if (message == null) {
                return;
            }

            JSONObject jo = new JSONObject();
            // Each field must be the text of a JSON object. A malformed value throws
            // JSONException, which skips both the callback and the notification.
            jo.put("message", new JSONObject(data.get("message")));
            if (version != null) {
                jo.put("v2", new JSONObject(data.get("v2")));
            }
            if (extra != null) {
                jo.put("extra", new JSONObject(data.get("extra")));
            }

            final PushRemoteDataModel dataModel = new PushRemoteDataModel(jo);
            // Foreground state is read once, before posting. The callback choice and the
            // notification decision therefore agree even if the state changes before the Runnable
            // runs.
            final boolean appForeground = AppForegroundDetector.isAppForeground(getApplicationContext());
            final PushCallback callback = PushInternal.getInstance().getCallback();

            if (callback != null) {
                // Firebase calls onMessageReceived off the main thread, so the callback is posted
                // to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (appForeground) {
                            callback.onRemoteNotificationReceivedInForeground(dataModel);
                        } else {
                            callback.onRemoteNotificationReceivedInBackground(dataModel);
                        }
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // In the foreground only the callback runs. In the background the callback is still
            // posted and a notification is also shown.
            if (!appForeground) {
                Context context = getApplicationContext();
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), AppLauncherActivity.class.getCanonicalName());
                intent.setAction("jp.co.zenvanex.sdk.launch_from_remote_notification");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // These flags apply when the intent starts the activity. NEW_TASK allows a start
                // from a non-activity context, and CLEAR_TOP with SINGLE_TOP reuse a running
                // instance instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(AppLaunchIntentFactory.createBundleExtra(dataModel));
                PushRemoteNotifier notifier = new PushRemoteNotifier(context, dataModel, intent);
                notifier.show(model);
            }

        } catch (JSONException | ParseException e) {
            // A parse failure is only logged, and the message is dropped.
            OmoteLog.printStackTrace(e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A null token is ignored and nothing is registered.
        if (null !=token) {
            OmoteLog.i("onNewToken");
            PushInternal.getInstance().registerTokenToOmotenashi(getApplicationContext(), token);
        }
    }

}
