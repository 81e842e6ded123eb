/*
 * On token refresh, starts PushRemoteRegistrationIntentService without a country extra, so that
 * service fetches and registers a new token.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PushRemoteInstanceIDListerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Intent intent = new Intent(this, PushRemoteRegistrationIntentService.class);
        startService(intent);
    }
}
