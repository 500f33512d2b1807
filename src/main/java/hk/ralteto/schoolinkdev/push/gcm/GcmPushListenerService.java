/*
 * Receives Firebase Cloud Messaging data messages and queues them for PushHandleService. No
 * message is processed on this path: each one is copied into a fresh Intent and enqueued as work
 * on a JobIntentService, which does the handling.
 */
package hk.ralteto.schoolinkdev.push.gcm;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import hk.ralteto.schoolinkdev.push.PushHandleService;

/**
 * Receives each Firebase push and hands its data, as string extras, to PushHandleService.
 */
public class GcmPushListenerService extends FirebaseMessagingService {

    /**
     * The job ID of PushHandleService's work.
     */
    private static final int JOB_ID = 1000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent();
        // Only the data payload is copied, and each key becomes a string extra under its own name.
        // A notification payload on the same message is not carried over.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Every push is enqueued under the same JOB_ID, which the work for PushHandleService needs
        // to stay constant from call to call.
        JobIntentService.enqueueWork(this, PushHandleService.class, JOB_ID, intent);
    }
}
