/*
 * Base for the MQTT-driven push services. It holds the notification helpers that subclasses create
 * on their first start, supplies a popup-style helper by default, and reads broker settings from
 * manifest meta-data. onHandleWork is empty, so all work goes through the subclasses'
 * onStartCommand.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.JobIntentService;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class BaseNotificationService extends JobIntentService {
    public NotificationHelper notificationHelper;

    public PushNotificationHelper pushNotificationHelper;

    protected NotificationHelper getNotificationHelper(Context mContext) {
        return new PopupNotificationHelper(mContext);
    }

    /**
     * Reads a setting from the application's manifest meta-data, e.g. MQTT_BROKER_URL.
     */
    protected String getMetaData(String name) {
        try {
            // Returns null both when the name is absent from the meta-data and when the package
            // lookup fails.
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }
}
