package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;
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

    @Override
    protected void onHandleWork(Intent intent) {

    }
}
