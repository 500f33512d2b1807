// Stand-in for Firebase's FirebaseInstanceIdService (Google service, cannot run here): a plain
// replacement, written from its callers. onTokenRefresh is the subclasses' hook; the stand-in's token
// never changes, so nothing here calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
