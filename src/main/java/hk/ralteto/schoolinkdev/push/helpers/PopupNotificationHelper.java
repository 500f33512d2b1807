/*
 * Adds full-screen popup activities on top of the standard notifications: each override posts the
 * base notification first and may then start a popup in a new task kept out of recents. Message
 * popups, one per receiving user, start only when the notificationPopup preference is true
 * (default false), while schedule and emergency popups start on every call. Chat and teacher leave
 * only add logging, and leave, booking and contact notifications are inherited unchanged.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.PopupActivity;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;

import java.util.List;

public class PopupNotificationHelper extends NotificationHelper {
    /**
     * Read once in the constructor; the popup flag itself is looked up on each message.
     */
    protected SharedPreferences preferences;

    public PopupNotificationHelper(Context context) {
        super(context);

        preferences = PreferenceHelper.getSharedPreferences(context);
    }

    @Override
    public void showMessageNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        // The base method catches its own exceptions, so the popups still start even if posting
        // the notification failed.
        super.showMessageNotification(users, messageID, content, messageType);

        if (preferences.getBoolean("notificationPopup", false)) {
            for (AppUser user : users) {
                showMessagePopup(user.userID, messageID);
            }
        }
    }

    @Override
    public void showMessageNotificationSimple(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        super.showMessageNotificationSimple(users, messageID, content, messageType);

        if (preferences.getBoolean("notificationPopup", false)) {
            for (AppUser user : users) {
                showMessagePopup(user.userID, messageID);
            }
        }
    }

    @Override
    public void showScheduleNotification(JsonObject result) {
        super.showScheduleNotification(result);

        // Uses the ID PushHandleService parsed as an int, and starts after the notification is
        // posted.
        showSchedulePopup(result.get("substituteScheduleID").getAsInt());
    }

    @Override
    public void showEmergencyNotification(JsonObject result) {
        Log.v("SchooLinkLog", result.toString());
        super.showEmergencyNotification(result);

        // recordID arrives as a string that getAsInt parses, so "12" becomes 12; the userID passed
        // is always 0.
        showEmergencyPopup(0, result.get("recordID").getAsInt());
    }

    @Override
    public void showChatNotification(JsonObject result) {
        Log.v("SchooLinkLog", result.toString());
        super.showChatNotification(result);
    }

    @Override
    public void showTeacherLeaveNotification(JsonObject result) {
        Log.v("SchooLinkLog", result.toString());
        super.showTeacherLeaveNotification(result);
    }

    public void showMessagePopup(int userID, int messageID) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("messageID", messageID);

        // NEW_TASK is needed to start an activity when context is not an activity, as with a
        // service; EXCLUDE_FROM_RECENTS keeps the popup out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    public void showSchedulePopup(int substituteScheduleID) {
        Intent intent = new Intent(context, SchedulePopupActivity.class);
        intent.putExtra("substituteScheduleID", substituteScheduleID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }

    public void showEmergencyPopup(int userID, int recordID) {
        Intent intent = new Intent(context, ReceiveEmergencyActivity.class);
        intent.putExtra("userID", userID);
        intent.putExtra("recordID", recordID);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }
}
