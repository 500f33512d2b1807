/*
 * Keeps a local ActiveAndroid table of chat groups in step with a list sent by the server.
 * handleJSONArray finds the stored group IDs missing from the incoming array and deletes them. It
 * then upserts every incoming object through createOrUpdateGroup and removes ChatMessages rows
 * whose groupID is no longer listed, all inside one transaction. getAllGroups returns pinned
 * groups first. isAdmin tests membership in the comma-separated adminUsers text.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {
	/**
	 * Unique key that getGroup, createOrUpdateGroup and the delete lists all match on.
	 */
	@Column(name = "groupID", unique = true)
	public int groupID;

	@Column(name = "groupName")
	public String groupName;

	@Column(name = "groupType")
	public String groupType;

	@Column(name = "groupImage")
	public String groupImage;

	@Column(name = "status")
	public String status;

	@Column(name = "sortOrder")
	public int sortOrder;

	@Column(name = "lastUpdateTime")
	public String lastUpdateTime;

	@Column(name = "lastMessageTime")
	public String lastMessageTime;

	@Column(name = "isPinTop")
	public boolean isPinTop;

	@Column(name = "adminUsers")
	public String adminUsers;

	@Column(name = "unReadCount")
	public int unReadCount;

	public ChatGroups() {
		super();

	}

	/**
	 * Sorts pinned rows first (true before false), then by ascending sortOrder, with ties broken
	 * by lastUpdateTime compared as text, newest first.
	 */
	public static List<ChatGroups> getAllGroups() {
		return new Select()
				.from(ChatGroups.class)
				.orderBy("isPinTop DESC, sortOrder ASC, lastUpdateTime DESC")
				.execute();

	}

	/**
	 * Returns null when no row has this groupID.
	 */
	public static ChatGroups getGroup(int _groupID) {
		return new Select().from(ChatGroups.class)
				.where("groupID = ?", _groupID).executeSingle();
	}

	/**
	 * Upserts by groupID. The fields read without a JsonNull check must be present and non-null. A
	 * missing key makes get return null, so the following getAs call throws.
	 */
	public static ChatGroups createOrUpdateGroup(JsonObject object) {
		ChatGroups group = new Select().from(ChatGroups.class)
				.where("groupID = ?", object.get("groupID").getAsInt()).executeSingle();
		if (group == null) {
			group = new ChatGroups();
			// Only new rows start at zero; existing rows keep their stored unread count, since the
			// JSON carries none.
			group.unReadCount = 0;
		}
		group.groupID = object.get("groupID").getAsInt();
		group.groupName = object.get("groupName").getAsString();
		group.groupType = object.get("groupType").getAsString();
		group.groupImage = object.get("groupImage").isJsonNull() ? "" : object.get(
				"groupImage").getAsString();
		group.status = object.get("status").getAsString();

		group.sortOrder = object.get("sortOrder").getAsInt();

		group.lastUpdateTime = object.get("lastUpdateTime").getAsString();
		group.lastMessageTime = object.get("lastMessageTime").isJsonNull() ? "" : object
				.get("lastMessageTime").getAsString();

		// Pinning comes from the group type, not from its own JSON field: groupType "pinTopGroup"
		// gives true, and any other type gives false.
		group.isPinTop = group.groupType.equals("pinTopGroup");

		// Comma-separated user IDs without spaces, the form that isAdmin expects.
		group.adminUsers = object.get("adminUsers").getAsString();

		group.save();
		return group;
	}

	public static void handleJSONArray(JsonArray allGroups) {
		// Remember to delete the ones do not exist anymore
		List<ChatGroups> oldGroups = getAllGroups();
		List<Integer> oldIDs = new ArrayList<Integer>();
		List<Integer> newIDs = new ArrayList<Integer>();
		List<Integer> deleteIDs = new ArrayList<Integer>();
		List<Integer> addedIDs = new ArrayList<Integer>();

		// Compile old list
		for (ChatGroups group : oldGroups) {
			oldIDs.add(group.groupID);
			deleteIDs.add(group.groupID);
		}

		// Compile the new load
		for (int i = 0; i < allGroups.size(); i++) {
			// Runs before the transaction, so an element without an integer groupID throws
			// straight to the caller and nothing is changed.
			int ID = allGroups.get(i).getAsJsonObject().get("groupID").getAsInt();
			newIDs.add(ID);
			addedIDs.add(ID);
		}

		// Find removed and added items; an empty load removes all
		if (allGroups.size() > 0) {
			deleteIDs.removeAll(newIDs);
			addedIDs.removeAll(oldIDs);
		} else {
			addedIDs.clear();
		}

		// Save changes to database
		ActiveAndroid.beginTransaction();
		// Any exception skips setTransactionSuccessful, so endTransaction rolls back every delete
		// and upsert in the batch. The exception is only printed, so the caller sees no failure.
		try {
			// First delete groups that no longer exist
			if (deleteIDs.size() > 0) {
				String ids = TextUtils.join(",", deleteIDs);
				new Delete().from(ChatGroups.class)
						.where("groupID IN (" + ids + ")").execute();
			}

			List<Integer> groupIDs = new ArrayList<Integer>();
			for (int i = 0; i < allGroups.size(); i++) {
				ChatGroups group = createOrUpdateGroup(allGroups.get(i).getAsJsonObject());
				groupIDs.add(group.groupID);
			}

			// Delete messages belong to a non-exist group
			if (groupIDs.size() > 0) {
				String ids = TextUtils.join(",", groupIDs);
				new Delete().from(ChatMessages.class)
						.where("groupID NOT IN (" + ids + ")").execute();
			} else {
				new Delete().from(ChatMessages.class).execute();
			}
			ActiveAndroid.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
		// Clear after done
		oldIDs.clear();
		newIDs.clear();
		deleteIDs.clear();
		addedIDs.clear();
	}

	/**
	 * Measures from lastUpdateTime, not lastMessageTime, and returns an abbreviated relative span
	 * such as minutes or hours ago, at minute resolution.
	 */
	public String lastMessageTimeDisplay() {
		Date now = new Date();

		long t1 = DateTimeHelper.getFormattedDateTime(this.lastUpdateTime)
				.toDate().getTime();
		long t2 = now.getTime();

		return DateUtils
				.getRelativeTimeSpanString(t1, t2, DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * Commas wrap both sides so that only whole IDs match. Example: with adminUsers "12,34", user
	 * 34 matches ",12,34,", but user 3 does not match, even though "3" occurs inside "34".
	 */
	public boolean isAdmin(int userID) {
		return ("," + this.adminUsers + ",").contains(","
				+ Integer.toString(userID) + ",");
	}
}
