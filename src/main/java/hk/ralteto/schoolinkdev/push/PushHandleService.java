/*
 * Turns an incoming push, delivered as Intent extras, into a JsonObject and hands it to the
 * matching PushNotificationHelper handler. Each run first configures the HTTP client and the
 * ActiveAndroid database, then stops early when no default user is stored. Marker keys are tested
 * in a fixed order (leave, message, booking, schedule, emergency, chat, contact, teacher leave)
 * and only the first match is handled, so a bundle with none of them posts nothing. Numeric IDs
 * arrive as strings and are parsed here with Integer.parseInt.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleService extends BaseNotificationService {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("SchooLinkLog", "PushHandleService started.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("SchooLinkLog", "PushHandleService ended.");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v("SchooLinkLog", "PushHandleService:onHandleIntent");

        SchooLinkApplication application = (SchooLinkApplication) getApplication();
        Tracker mTracker = application.getTracker();

        // Set up on every run and before AppUser is queried below, so the model lookups here and
        // in the helpers have the client and database ready.
        APIHttpClient.getInstance().configure(this);
        ActiveAndroid.initialize(DatabaseManager.buildDatabaseConfiguration(this));

        // With no stored default user nothing is posted and neither helper is created.
        if (AppUser.getDefaultUser() == null) {
            return;
        }

        notificationHelper = getNotificationHelper(this);

        // stopServiceWhenDone is true here, so the message and leave handlers also stop this
        // service once their notification is shown.
        pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, true);

        Bundle extras = intent.getExtras();

        Log.v("SchooLinkLog", extras.toString());

        // The branches are exclusive and tested in this order, so a bundle carrying both
        // leaveApplicationID and messageID is treated as a leave push.
        if (extras.containsKey("leaveApplicationID")) {
            JsonObject result = new JsonObject();

            result.addProperty("title", extras.getString("title"));
            result.addProperty("content", extras.getString("content"));
            result.addProperty("action", extras.getString("leaveAction"));
            // The ID is sent as a string: "42" becomes 42, while a null or non-numeric value makes
            // Integer.parseInt throw NumberFormatException before any handler runs.
            result.addProperty("leaveApplicationID", Integer.parseInt(extras.getString("leaveApplicationID")));

            pushNotificationHelper.handleLeavePush(result);
        } else if (extras.containsKey("messageID")) {
            // The analytics event carries the receive time in milliseconds as its value.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Message")
                    .setAction("PushReceive")
                    .setValue(System.currentTimeMillis())
                    .build());
            int messageID = Integer.parseInt(extras.getString("messageID"));
            int messageTypeID = Integer.parseInt(extras.getString("messageTypeID"));
            String messageTitle = extras.getString("messageTitle");
            final String users = extras.getString("users");
            // Only the presence of the re-alert key matters, not its value; it is copied as true
            // so PushNotificationHelper chooses the simple notification path.
            boolean urgent = extras.containsKey("re-alert");

            JsonObject messageJson = new JsonObject();

            messageJson.addProperty("messageID", messageID);
            messageJson.addProperty("messageTypeID", messageTypeID);
            messageJson.addProperty("messageTitle", messageTitle);
            // users stays the raw string; PushNotificationHelper turns it into a user list with
            // AppUser.findUsers.
            messageJson.addProperty("users", users);

            if (urgent) {
                messageJson.addProperty("re-alert", true);
            }

            pushNotificationHelper.handleMessagePush(messageJson);
        } else if (extras.containsKey("booking")) {
            JsonObject result = new JsonObject();

            // Only the action is forwarded; the booking key serves purely as the marker.
            result.addProperty("action", extras.getString("bookingAction"));

            pushNotificationHelper.handleBookingPush(result);
        } else if (extras.containsKey("schedule")) {
            JsonObject result = new JsonObject();

            result.addProperty("title", extras.getString("title"));
            result.addProperty("content", extras.getString("content"));
            result.addProperty("action", extras.getString("scheduleAction"));
            result.addProperty("substituteScheduleID", Integer.parseInt(extras.getString("substituteScheduleID")));

            pushNotificationHelper.handleSchedulePush(result);
        } else if (extras.containsKey("emergency")) {
            JsonObject result = new JsonObject();

            // recordID stays a string here; PopupNotificationHelper later reads it with Gson's
            // getAsInt, which parses the string.
            result.addProperty("recordID", extras.getString("recordID"));
            result.addProperty("title", extras.getString("title"));
            result.addProperty("content", extras.getString("content"));

            pushNotificationHelper.handleEmergencyPush(result);
        } else if (extras.containsKey("chat")) {
            JsonObject result = new JsonObject();

            // The ID comes from the chatMessageID extra but is stored under the messageID key in
            // the JSON.
            result.addProperty("messageID", Integer.parseInt(extras.getString("chatMessageID")));
            result.addProperty("groupID", Integer.parseInt(extras.getString("groupID")));
            result.addProperty("userID", Integer.parseInt(extras.getString("userID")));
            result.addProperty("content", extras.getString("content"));
            result.addProperty("attachmentName", extras.getString("attachmentName"));
            result.addProperty("attachmentType", extras.getString("attachmentType"));
            result.addProperty("attachmentPath", extras.getString("attachmentPath"));
            result.addProperty("attachmentThumbPath", extras.getString("attachmentThumbPath"));
            result.addProperty("lastUpdateTime", extras.getString("lastUpdateTime"));
            result.addProperty("status", extras.getString("status"));

            pushNotificationHelper.handleChatPush(result);
        } else if (extras.containsKey("contactRecordID")) {
            JsonObject result = new JsonObject();

            result.addProperty("title", extras.getString("title"));
            result.addProperty("content", extras.getString("content"));
            result.addProperty("action", extras.getString("contactAction"));
            result.addProperty("contactRecordID", Integer.parseInt(extras.getString("contactRecordID")));

            pushNotificationHelper.handleContactPush(result);
        } else if (extras.containsKey("leaveReactUrl")) {
            JsonObject result = new JsonObject();

            result.addProperty("title", extras.getString("title"));
            result.addProperty("content", extras.getString("content"));
            // Tested last, so this runs only when none of the earlier marker keys is present.
            result.addProperty("leaveReactUrl", extras.getString("leaveReactUrl"));

            pushNotificationHelper.handleTeacherLeavePush(result);
        }
    }
}
