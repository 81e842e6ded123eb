/*
 * Stand-in for Google Play services' InstanceIDListenerService (not served by the package
 * registries). The platform creates the service and calls onTokenRefresh when the app's
 * registration tokens must be fetched again.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
