/*
 * Connects a notification service to a NotificationHelper: each handle method passes the parsed
 * push JSON to the matching show method, then stops the service. Message pushes also turn the user
 * string into users and resolve the message type, refreshing types through AppManager when the
 * type is not stored locally, in which case the notification and the stop wait for the refresh
 * callback.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.push.BaseNotificationService;

import java.util.List;

public class PushNotificationHelper {
    /**
     * The constructor always overwrites this default; PushHandleService passes true.
     */
    private boolean stopServiceWhenDone = true;
    private NotificationHelper notificationHelper;
    private BaseNotificationService service;

    public PushNotificationHelper(NotificationHelper notificationHelper, BaseNotificationService service, boolean stopServiceWhenDone) {
        this.notificationHelper = notificationHelper;
        this.service = service;
        this.stopServiceWhenDone = stopServiceWhenDone;
    }

    /**
     * reAlert selects the simple notification, which skips the unread list and uses its own
     * notification ID.
     */
    private void dispatchMessage(boolean reAlert, List<AppUser> users, int messageID, String content, MessageTypes messageTypes) {
        if (reAlert) {
            notificationHelper.showMessageNotificationSimple(users, messageID, content, messageTypes);
        } else {
            notificationHelper.showMessageNotification(users, messageID, content, messageTypes);
        }
        // The message and leave paths (both also arrive over MQTT) honour stopServiceWhenDone; the
        // other handlers always call stopSelf.
        if (stopServiceWhenDone)
            service.stopSelf();
    }

    public void handleMessagePush(JsonObject result) {
        // Only the presence of the key decides, matching how PushHandleService sets it.
        final boolean reAlert = result.has("re-alert");
        final int messageID = result.get("messageID").getAsInt();

        // Without messageTypeID nothing is shown and the service is not stopped by this method.
        if (result.has("messageTypeID")) {
            final int messageTypeID = result.get("messageTypeID").getAsInt();
            final String users = result.get("users").getAsString();
            final String messageTitle = result.get("messageTitle").getAsString();

            // The users string is decoded by AppUser.findUsers, and messageTitle becomes the
            // notification content.
            final List<AppUser> userList = AppUser.findUsers(users);
            MessageTypes messageTypes = MessageTypes.findMessageType(messageTypeID);

            if (messageTypes == null) {
                // Message type not known locally: look it up again once AppManager has updated
                AppManager.refreshMessageTypes(new AppManager.UpdateCallback() {
                    @Override
                    public void onUpdated() {
                        // The service is stopped only when this callback runs, not when
                        // handleMessagePush returns; if the type is still unknown, types is null
                        // and the notification helper's catch swallows the failure.
                        MessageTypes types = MessageTypes.findMessageType(messageTypeID);
                        dispatchMessage(reAlert, userList, messageID, messageTitle, types);
                    }
                });

            } else {
                dispatchMessage(reAlert, userList, messageID, messageTitle, messageTypes);
            }
        }
    }

    public void handleLeavePush(JsonObject json) {
        notificationHelper.showLeaveNotification(json);
        if (stopServiceWhenDone)
            service.stopSelf();
    }

    public void handleBookingPush(JsonObject json) {
        notificationHelper.showBookingNotification(json);
        service.stopSelf();
    }

    public void handleSchedulePush(JsonObject json) {
        notificationHelper.showScheduleNotification(json);
        service.stopSelf();
    }

    public void handleEmergencyPush(JsonObject json) {
        notificationHelper.showEmergencyNotification(json);
        service.stopSelf();
    }

    public void handleChatPush(JsonObject json) {
        notificationHelper.showChatNotification(json);
        service.stopSelf();
    }

    public void handleContactPush(JsonObject json) {
        notificationHelper.showContactNotification(json);
        service.stopSelf();
    }

    public void handleTeacherLeavePush(JsonObject json) {
        notificationHelper.showTeacherLeaveNotification(json);
        service.stopSelf();
    }
}
