/*
 * On receiving its broadcast, starts NotificationService, but only when SystemHelper reports that
 * the device has no Play Store, so the MQTT listener runs only on such devices.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;

public class PushBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("ClassbellLog", "PushBootReceiver: Auto Start Service for Classbell");
        if (!SystemHelper.hasPlayStore(context)) {
            Intent notificationService = new Intent(context, NotificationService.class);
            context.startService(notificationService);
        }
    }
}
