/*
 * Caches chat messages from the server in a table keyed by a unique messageID. It gives per-group
 * queries newest first, unread counts, bulk marking as read, and text helpers for previews,
 * notifications and timestamps. handleJSONArray upserts a whole batch through
 * createOrUpdateMessage in one transaction. Every ordering sorts lastUpdateTime as text. This
 * follows the date order because the stored form is the "yyyy-MM-dd HH:mm:ss" pattern that
 * lastUpdateTimeDisplay parses.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Set;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatMessages")
public class ChatMessages extends Model implements Serializable {

	@Column(name = "groupID")
	public int groupID;

	/**
	 * Unique key used for upserts and for the IN list in markAllRead.
	 */
	@Column(name = "messageID", unique = true)
	public int messageID;

	@Column(name = "userID")
	public int userID;

	@Column(name = "content")
	public String content;

	@Column(name = "attachmentName")
	public String attachmentName;

	@Column(name = "attachmentPath")
	public String attachmentPath;

	@Column(name = "attachmentThumbPath")
	public String attachmentThumbPath;

	@Column(name = "attachmentType")
	public String attachmentType;

	@Column(name = "lastUpdateTime")
	public String lastUpdateTime;

	@Column(name = "status")
	public String status;

	public ChatMessages() {
		super();
	}

	/**
	 * Returns the greatest stored lastUpdateTime, or a fixed default string when the table is
	 * empty, so the result is never null.
	 */
	public static String getLastUpdateTime() {

		ChatMessages message = new Select().from(ChatMessages.class)
				.orderBy("lastUpdateTime DESC").executeSingle();

		if (message != null) {
			return message.lastUpdateTime;
		}
		return "2010-01-01 00:00:00";

	}

	/**
	 * Returns null when the group has no messages.
	 */
	public static ChatMessages getGroupLastMessage(int groupID) {

		ChatMessages message = new Select().from(ChatMessages.class)
				.where("groupID = ?", groupID).orderBy("lastUpdateTime DESC")
				.executeSingle();

		return message;

	}

	public static List<ChatMessages> getAllMessages() {
		return new Select().from(ChatMessages.class)
				.orderBy("lastUpdateTime DESC").execute();
	}

	public static List<ChatMessages> getGroupMessages(int groupID) {
		return new Select().from(ChatMessages.class)
				.where("groupID = ?", groupID).orderBy("lastUpdateTime DESC")
				.execute();
	}

	/**
	 * Returns pages of 30 rows, newest first. The offset counts the rows skipped, so an offset of
	 * 60 returns rows 61 to 90.
	 */
	public static List<ChatMessages> getGroupMessagesPaging(int groupID,
			int offset) {
		return new Select().from(ChatMessages.class)
				.where("groupID = ?", groupID).orderBy("lastUpdateTime DESC")
				.limit(30).offset(offset).execute();
	}

	/**
	 * Loads all matching rows just to count them. Under SQL comparison rules, a row whose status
	 * is NULL fails "<>" and is not counted.
	 */
	public static int countAllUnread() {
		return new Select().from(ChatMessages.class)
				.where("status <> ?", "read").execute().size();
	}

	public static int countUnread(int groupID) {
		return new Select()
				.from(ChatMessages.class)
				.where("groupID = ? AND status <> ?", groupID, "read")
				.execute().size();
	}

	/**
	 * Collects the IDs in the shape that markAllRead takes, using the same unread test as
	 * countUnread.
	 */
	public static List<Integer> getUnreadMessageIDs(int groupID) {
		List<Integer> _return = new ArrayList<Integer>();
		List<ChatMessages> unreadMessages = new Select()
				.from(ChatMessages.class)
				.where("groupID = ? AND status <> ?", groupID, "read")
				.execute();
		for (ChatMessages message : unreadMessages) {
			_return.add(message.messageID);
		}
		return _return;
	}

	/**
	 * Sets status to "read" for the given messageIDs in a single UPDATE, so the counts above drop
	 * to match.
	 */
	public static void markAllRead(List<Integer> messages) {
		// IDs are integers, so they are joined into the IN list directly
		new Set(new Update(ChatMessages.class), "status = ?", "read").where(
				"messageID IN (" + TextUtils.join(",", messages) + ")").execute();
	}

	public static ChatMessages createOrUpdateMessage(AppUser user,
			JsonObject data) {

		// Prefers the "chatMessageID" key when present and falls back to "messageID". The value
		// must be an integer.
		int messageID = data
				.get(data.has("chatMessageID") ? "chatMessageID" : "messageID")
				.getAsInt();

		ChatMessages message = new Select().from(ChatMessages.class)
				.where("messageID = ?", messageID).executeSingle();

		if (message == null) {
			message = new ChatMessages();
			// messageID is set only on new rows; a found row already holds it.
			message.messageID = messageID;
		}

		message.groupID = data.get("groupID").getAsInt();
		message.userID = data.get("userID").getAsInt();
		// Optional text fields go through APIHelper.getString. lastUpdateTime and status are
		// required and read directly.
		message.content = APIHelper.getString(data.get("content"));
		message.attachmentName = APIHelper.getString(data
				.get("attachmentName"));
		message.attachmentType = APIHelper.getString(data
				.get("attachmentType"));
		message.attachmentPath = APIHelper.getString(data
				.get("attachmentPath"));
		message.attachmentThumbPath = APIHelper.getString(data
				.get("attachmentThumbPath"));
		// lastUpdateTime and status must be non-null JSON values, otherwise getAsString throws.
		message.lastUpdateTime = data.get("lastUpdateTime").getAsString();
		message.status = data.get("status").getAsString();

		message.save();

		return message;

	}

	/**
	 * An exception in any element skips setTransactionSuccessful, so the whole batch rolls back
	 * and the error is only printed.
	 */
	public static void handleJSONArray(AppUser user, JsonArray array) {
		// Save changes to database
		ActiveAndroid.beginTransaction();
		try {
			// 更新ChatMessages
			for (int i = 0; i < array.size(); i++) {
				createOrUpdateMessage(user, array.get(i)
						.getAsJsonObject());
			}

			ActiveAndroid.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Looks up the sender in ChatUsers. Returns null if that user is not stored.
	 */
	public ChatUsers getUser() {
		return new Select().from(ChatUsers.class).where("userID = ?", userID)
				.executeSingle();
	}

	/**
	 * A message with no attachmentName previews as its text content. With an attachment, an
	 * attachmentType starting with "image" (for example "image/png") gives the image label, and
	 * any other type gives the file label.
	 */
	public String getPreviewMessage(Context context) {
		String previewMessage = "";
		if (this.attachmentName == null || this.attachmentName.isEmpty()) {
			previewMessage = this.content;
		} else if (this.attachmentType.startsWith("image")) {
			previewMessage = context.getString(R.string.chat_image_message);
		} else {
			previewMessage = context.getString(R.string.chat_file_message);
		}

		return previewMessage;
	}

	/**
	 * Reparses the stored timestamp into a short form: day, abbreviated month, then hour and
	 * minute.
	 */
	public String lastUpdateTimeDisplay() {
		String formatted = DateTimeHelper.convertToFormat(this.lastUpdateTime,
				"yyyy-MM-dd HH:mm:ss", "dd MMM HH:mm");
		return formatted;
	}

	/**
	 * Prefixes the content with the sender's localized name and ": ". The content stays bare when
	 * the sender is not in ChatUsers.
	 */
	public String notificationString() {
		String string = this.content;
		ChatUsers user = this.getUser();
		if (user != null) {
			string = user.getName() + ": " + string;
		}
		return string;
	}
}
