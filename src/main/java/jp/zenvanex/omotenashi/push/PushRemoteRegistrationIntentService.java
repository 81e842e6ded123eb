/*
 * Fetches a GCM registration token on the IntentService worker thread and hands it, with the
 * country from the starting intent, to PushInternal.onRegistered. createIntent attaches the
 * country; an intent started without it, as the token refresh listener does, gives a null country.
 */
package jp.zenvanex.omotenashi.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Locale;

import jp.zenvanex.omotenashi.OmoteLog;

public class PushRemoteRegistrationIntentService extends IntentService {

    private static final String INTENT_EXTRA_KEY_COUNTRY = "country";

    public PushRemoteRegistrationIntentService() {
        super(PushRemoteRegistrationIntentService.class.getName());
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String country) {
        Intent intent = new Intent(context, PushRemoteRegistrationIntentService.class);
        intent.putExtra(INTENT_EXTRA_KEY_COUNTRY, country);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no country, so registration is skipped with only a warning.
        if (intent == null) {
            OmoteLog.w("Registration failed. Intent was null, Perhaps PushRemoteRegistrationIntentService restarted...");
            return;
        }
        final String name = PushRemoteRegistrationIntentService.class.getName();

        String country = intent.getStringExtra(INTENT_EXTRA_KEY_COUNTRY);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = new ConfigModel(getApplicationContext()).getSenderId();
            // getToken blocks on the network, so it runs here off the main thread; on IOException
            // onRegistered is not called and only the stack trace is logged.
            String token = instanceID.getToken(senderId, "GCM", null);
            PushInternal.getInstance().onRegistered(getApplicationContext(), token, country);

            OmoteLog.i(name, String.format(Locale.US, "Registration Token (%d bytes)", token.length()));
        } catch (IOException e) {
            OmoteLog.printStackTrace(e);
        }
    }

}
