// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google service, cannot run here): a plain
// replacement, written from its callers. The host hands each push to onMessageReceived; here a run plays the host.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
