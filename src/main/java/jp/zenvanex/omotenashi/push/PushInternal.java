package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.EventApiListener;
import jp.zenvanex.omotenashi.OmoteLog;
import jp.zenvanex.omotenashi.Omotenashi;

/**
 * Holds the app's push callback and sends the registration tokens to Omotenashi.
 */
public class PushInternal {

    private static final PushInternal sInstance = new PushInternal();

    /**
     * volatile so a callback set on one thread is seen by whichever thread reads it next.
     */
    @Nullable
    private volatile PushCallback mCallback;

    private PushInternal() {
    }

    @NonNull
    public static PushInternal getInstance() {
        return sInstance;
    }

    @Nullable
    public PushCallback getCallback() {
        return mCallback;
    }

    /**
     * Registers the app's callback for remote notifications (null removes it).
     */
    public void setCallback(@Nullable PushCallback callback) {
        mCallback = callback;
    }

    /**
     * Sends a new token with the country of the device.
     */
    public void registerTokenToOmotenashi(@NonNull Context context, @NonNull String token) {
        onRegistered(context, token, null);
    }

    /**
     * Sends a token fetched by the registration service; a null country is the device's.
     */
    public void onRegistered(@NonNull Context context, @NonNull final String token, @Nullable String country) {
        // The locale is read here, on the calling thread, not when the post runs.
        // Locale.getCountry can be an empty string, which is then sent as it is.
        final String uid = country != null
                ? country : context.getResources().getConfiguration().locale.getCountry();
        // Tokens come on the services' worker threads; Omotenashi is called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The outcome is only logged.
                Omotenashi.sendUidAndToken(uid, token, false, new EventApiListener() {
                    @Override
                    public void onRequestResult(boolean isSuccess) {
                        OmoteLog.i("Registration token sent: %s", isSuccess);
                    }
                });
            }
        });
    }
}
