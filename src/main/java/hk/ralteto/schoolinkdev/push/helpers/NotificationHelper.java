/*
 * Builds and posts the app's system notifications for each push kind and updates the launcher
 * badge through ShortcutBadger. Each show method fills a Bundle of extras and calls
 * buildNotification, which wraps the app's launch intent in a PendingIntent and applies sound and
 * vibration settings from shared preferences; the result is posted under the tag SchooLinkLog with
 * a fixed ID per kind, so a new notification of a kind replaces the previous one. Every
 * notification uses the default customer's ID as its channel ID, the channel that
 * createNotificationChannel registers on Android O and later. Subclasses override the show methods
 * to add behaviour after the base notification is posted.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Helper class to show different kind of notifications
 */
public class NotificationHelper {

    /**
     * Used for resources, preferences, badges, broadcasts and the launch intent.
     */
    protected Context context;
    /**
     * Every post goes through postNotification on this manager.
     */
    protected NotificationManagerCompat notificationManager;

    /**
     * On Android O and later, registers a high-importance channel whose ID is the default
     * customer's ID and whose name is that customer's name; it does nothing on older versions or
     * when no default customer exists.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CustomerInfo defaultCustomer = CustomerInfo.getDefaultCustomer(context);
            if (defaultCustomer == null) {
                return;
            }

            CharSequence name = defaultCustomer.getName();
            String channelId = Integer.toString(defaultCustomer.customerID);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // An existing channel with this ID is reused and registered again, so repeated
                // calls do not add a second channel.
                channel = notificationManager.getNotificationChannel(channelId);
                if (channel == null) {
                    channel = new NotificationChannel(channelId, name, importance);
                }

                SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);
                boolean playSound = prefs.getBoolean("notificationSound", true);
                boolean vibrate = prefs.getBoolean("notificationVibration", true);

                channel.enableLights(true);

                channel.setLightColor(Color.RED);
                // The pattern alternates off and on durations in milliseconds, starting with a 100
                // ms wait before the first vibration.
                channel.setVibrationPattern(new long[]{
                        100, 200, 300, 400, 500, 400, 300, 200, 400
                });

                // Vibration is enabled whenever notificationVibration is true, whatever
                // notificationSound says; when vibration is off, enableVibration is not called at
                // all. Both preferences default to true.
                if (playSound && vibrate)
                    channel.enableVibration(true);
                else if (!playSound && vibrate)
                    channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
            }

        }
    }

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(this.context);
    }

    /**
     * buildNotification adds NEW_TASK and the notification's extras to this launcher intent.
     */
    protected final Intent getLaunchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

    }

    /**
     * Sets the launcher badge to badges through ShortcutBadger, both directly and through the
     * given notification.
     */
    protected void updateBadge(Notification notification, int badges) {
        ShortcutBadger.applyCount(context, badges);
        ShortcutBadger.applyNotification(context, notification, badges);
    }

    /**
     * Request code of the next notification's PendingIntent.
     */
    private static int nextRequestCode = (int) System.currentTimeMillis();

    /**
     * Common builder for every notification kind. Each notification gets its own request code,
     * so its PendingIntent keeps its own extras when later notifications are posted.
     */
    protected NotificationCompat.Builder buildNotification(String title, String text, Bundle bundle) {
        // The launch intent carries the caller's bundle, such as OPEN_FROM_NOTIFICATION and the
        // item's ID or JSON, to the activity opened on tap.
        Intent launch = getLaunchIntent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        launch.putExtras(bundle);

        // The request code is incremented after each use, so consecutive notifications get
        // distinct PendingIntents; with FLAG_UPDATE_CURRENT and a shared code, the last extras
        // would overwrite those of earlier notifications. The counter starts from the current time
        // cast to int.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, nextRequestCode++, launch, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification channel ID is the default customer's ID
        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(context);
        // A default customer must exist here, and its ID must match the channel registered by
        // createNotificationChannel for the notification to use that channel.
        String channelId = Integer.toString(customerInfo.customerID);

        // Auto-cancel removes the notification once tapped; the priority is what applies on
        // versions before O, where channels do not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setContentIntent(pendingIntent);

        applySoundAndVibration(builder);

        return builder;
    }

    /**
     * Maps the two preferences, both defaulting to true, onto builder defaults, with lights on in
     * all four cases. For example sound off and vibration on gives DEFAULT_VIBRATE |
     * DEFAULT_LIGHTS.
     */
    protected void applySoundAndVibration(NotificationCompat.Builder builder) {
        SharedPreferences prefs = PreferenceHelper.getSharedPreferences(context);

        boolean playSound = prefs.getBoolean("notificationSound", true);
        boolean vibrate = prefs.getBoolean("notificationVibration", true);

        if (playSound && vibrate)
            builder.setDefaults(Notification.DEFAULT_ALL);
        else if (!playSound && vibrate)
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        else if (playSound)
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        else
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
    }

    /**
     * Sends an action-only broadcast with no extras, so receivers registered for the action learn
     * that a push arrived.
     */
    protected void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);

        context.sendBroadcast(intent);
    }

    /**
     * Notifications are keyed by this tag plus id, so posting again with an id replaces what is
     * shown: 0 is the message notification, 1 leave, 2 the simple message, and 3 to 8 booking,
     * schedule, emergency, chat, contact and teacher leave.
     */
    protected void postNotification(int id, Notification notification) {
        notificationManager.notify("SchooLinkLog", id, notification);
    }

    /*

    *************************************************

    Message Notification

    *************************************************

    */

    /**
     * @param users       List of users received this message
     * @param messageID   ID of the message.
     * @param content     Content of the Message which shown on notification
     * @param messageType Type of the message
     */
    public void showMessageNotification(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        // Any exception while building or posting is caught and printed, so a failure never
        // reaches the caller; it just leaves the notification unposted.
        try {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);

            String contentText = "";

            // Each receiving user adds an inbox line, while contentText keeps only the last user's
            // line: with users A then B it becomes B's line.
            for (AppUser user : users) {
                inboxStyle.addLine(user.getName() + ": " + content);
                contentText = user.getName() + ": " + content;
            }

            List<Messages> allUnreadMessages = Messages.getAllUnreadMessages();
            // The badge counts stored unread messages plus the receiving users, for example 3
            // unread and 2 users gives 5.
            int badges = allUnreadMessages.size() + users.size();

            // Add all unread messages, limited to 4 messages to show
            // +n more... (n = total unread - 4)

            if (allUnreadMessages.size() > 0) {
                // At most four unread messages are listed, since the loop stops after index 3;
                // unread messages whose user is not found locally add no line but still count
                // toward the four.
                for (int i = 0; i < allUnreadMessages.size(); i++) {
                    Messages message = allUnreadMessages.get(i);
                    AppUser user = AppUser.findUser(message.userID);

                    if (user != null) {
                        inboxStyle.addLine(user.getName() + ": " + message.title);
                    }

                    if (i == 3)
                        break;
                }

                // With 7 unread, four are listed and the summary reads +3 More.
                if (allUnreadMessages.size() > 4)
                    inboxStyle.setSummaryText("+" + (allUnreadMessages.size() - 4) + " More");
            } else {
                // If only one message received and also no other unread messages, open to this message
                if (users.size() == 1) {
                    bundle.putInt("Message", messageID);
                    bundle.putInt("MessageType", messageType.messageTypeID);
                    bundle.putInt("USER", users.get(0).userID);
                }
            }

            // messageType supplies the title; a null type throws NullPointerException here, which
            // the catch below prints, so nothing is posted.
            NotificationCompat.Builder builder = buildNotification(messageType.getName(), contentText, bundle);
            builder.setStyle(inboxStyle);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(messageType.getName()).bigText(contentText);

            // A second page for wearables shows contentText in big text style; it is attached
            // through WearableExtender and never posted on its own.
            Notification wearNotification = new NotificationCompat.Builder(context)
                    .setStyle(bigTextStyle)
                    .build();

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                    .addPage(wearNotification);

            builder.extend(wearableExtender);

            Notification notification = builder.build();

            // With ID 0, each message notification replaces the previous one, so the unread list
            // rebuilt above is what the single visible notification shows.
            postNotification(0, notification);
            sendBroadcastAction("hk.schoolink.push.action");

            updateBadge(notification, badges);
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a plain message notification without the unread message list; used for re-alerts.
     */

    public void showMessageNotificationSimple(List<AppUser> users, int messageID, String content, MessageTypes messageType) {
        // Unlike showMessageNotification it lists only the new lines, posts under ID 2 so it does
        // not replace the normal message notification, sets the badge to 1 and adds no MessageType
        // extra.
        try {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String contentText = "";
            for (AppUser user : users) {
                inboxStyle.addLine(user.getName() + ": " + content);
                contentText = user.getName() + ": " + content;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("OPEN_FROM_NOTIFICATION", true);

            // A single recipient gets the Message and USER extras whether or not other messages
            // are unread.
            if (users.size() == 1) {
                bundle.putInt("Message", messageID);
                bundle.putInt("USER", users.get(0).userID);
            }

            NotificationCompat.Builder builder = buildNotification(messageType.getName(), contentText, bundle);
            Notification notification = builder.build();

            int notificationID = 2;
            postNotification(notificationID, builder.build());
            sendBroadcastAction("hk.schoolink.push.action");
            updateBadge(notification, 1);
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The localized generic title and text are shown unless the action is newLeaveApplication, in
     * which case the push's own title and content replace them; result must hold a string action.
     */
    public void showLeaveNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        String title = context.getString(R.string.menu_leave_application);
        String msg = context.getString(R.string.leave_notification_message);
        String action = result.get("action").getAsString();

        if (action.equals("newLeaveApplication")) {
            title = result.get("title").getAsString();
            msg = result.get("content").getAsString();
        }

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_LEAVE_NOTIFICATION", true);
        // The whole push JSON travels with the notification as a string extra.
        bundle.putString("LeaveApplication", result.toString());

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(1, notification);

        updateBadge(notification, 1);
    }

    /**
     * newBooking gives the new-booking text and any other action the approved text; only the
     * OPEN_FROM_BOOKING flag goes in the bundle.
     */
    public void showBookingNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String action = result.get("action").getAsString();
        String msg;

        if (action.equals("newBooking")) {
            msg = context.getString(R.string.booking_notification_new);
        } else {
            msg = context.getString(R.string.booking_notification_approved);
        }

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_BOOKING", true);

        NotificationCompat.Builder builder = buildNotification(context.getString(R.string.booking_notification_title), msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(3, notification);

        updateBadge(notification, 1);
    }

    public void showScheduleNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_schedule);
        String msg = context.getString(R.string.schedule_new_substitution_title);
        String action = result.get("action").getAsString();

        // As with leave, only newSubstitution shows the push's own title and content; other
        // actions keep the localized defaults.
        if (action.equals("newSubstitution")) {
            title = result.get("title").getAsString();
            msg = result.get("content").getAsString();
        }

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_SCHEDULE", true);
        bundle.putString("schedule", result.toString());

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(4, notification);

        updateBadge(notification, 1);
    }

    public void showEmergencyNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_emergency);
        String msg = context.getString(R.string.menu_emergency);

        // The push's title and content always replace the defaults, so result must contain both.
        title = result.get("title").getAsString();
        msg = result.get("content").getAsString();

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_EMERGENCY", true);
        bundle.putString("emergency", result.toString());

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(5, notification);

        updateBadge(notification, 1);
    }

    public void showChatNotification(JsonObject result) {
        // The default user must exist; PushHandleService returns before any handler runs when it
        // does not. The chat message is saved even when no notification follows.
        AppUser user = AppUser.getDefaultUser();
        // Create or update the local chat message
        ChatMessages message = ChatMessages.createOrUpdateMessage(user, result);

        // No notification for the user's own messages or while a chat group is selected
        if (message.userID == user.userID || SystemHelper.getSelectedChatGroupId(context) != 0) {
            return;
        }

        // Start to generate notification content

        String title = "";

        // The title falls back to Chat when message.getUser() returns null.
        if (message.getUser() != null) {
            title = message.getUser().getName();
        } else
            title = "Chat";

        String msg = message.content;

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        // The expanded inbox line uses notificationString(), while the collapsed text uses the raw
        // content.
        style.addLine(message.notificationString());

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_CHAT", true);
        bundle.putString("chat", result.toString());

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(6, notification);

        updateBadge(notification, 1);

        // Chat sends its own broadcast action, after the badge update.
        sendBroadcastAction("hk.schoolink.chat.push.action");
    }

    public void showContactNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        String title = context.getString(R.string.menu_contact);
        String msg = context.getString(R.string.contact_notification_message);
        String action = result.get("action").getAsString();

        // Only newContactRecord shows the push's own text; the bundle carries just the
        // OPEN_FROM_CONTACT flag, not the JSON.
        if (action.equals("newContactRecord")) {
            title = result.get("title").getAsString();
            msg = result.get("content").getAsString();
        }

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_CONTACT", true);

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(7, notification);

        updateBadge(notification, 1);
    }

    public void showTeacherLeaveNotification(JsonObject result) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title = context.getString(R.string.menu_staff_leave);
        String msg = context.getString(R.string.menu_staff_leave);

        // As with emergency, the push text always replaces the localized defaults; the JSON goes
        // in the teacherLeave extra.
        title = result.get("title").getAsString();
        msg = result.get("content").getAsString();

        style.addLine(msg);

        Bundle bundle = new Bundle();
        bundle.putBoolean("OPEN_FROM_TEACHER_LEAVE", true);
        bundle.putString("teacherLeave", result.toString());

        NotificationCompat.Builder builder = buildNotification(title, msg, bundle);
        builder.setStyle(style);

        Notification notification = builder.build();
        postNotification(8, notification);

        updateBadge(notification, 1);
    }
}
