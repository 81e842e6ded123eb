/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's messaging client, not
 * served by the package registries). The messaging platform creates the service and calls these
 * callbacks on a worker thread: with a data message, and with each new registration token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
