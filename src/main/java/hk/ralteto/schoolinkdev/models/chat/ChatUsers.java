/*
 * Stores chat members in a local table keyed by a unique userID and syncs it with a user list from
 * the server. handleJSONArray deletes stored users missing from the incoming array, then upserts
 * each element through createOrUpdateUser, all in one transaction. getName and getAllUsers follow
 * the current language through LanguageHelper. Unlike the group sync, this one leaves ChatMessages
 * untouched.
 */
package hk.ralteto.schoolinkdev.models.chat;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "ChatUsers")
public class ChatUsers extends Model implements Serializable {
	/**
	 * Unique key matched by findUser, ChatMessages.getUser and the delete list.
	 */
	@Column(name = "userID", unique = true)
	public int userID;

	@Column(name = "nameEng")
	public String nameEng;

	@Column(name = "nameChi")
	public String nameChi;

	@Column(name = "nameSChi")
	public String nameSChi;

	@Column(name = "userPic")
	public String userPic;

	@Column(name = "isAdmin")
	public boolean isAdmin;

	public ChatUsers() {
		super();

	}

	public String getName() {
		return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
	}

	public static ChatUsers findUser(int userID) {
		return new Select().from(ChatUsers.class).where("userID = ?", userID)
				.executeSingle();
	}

	/**
	 * Sorts by the Chinese name when the current language is Chinese, otherwise by the English
	 * name.
	 */
	public static List<ChatUsers> getAllUsers() {
		if (LanguageHelper.isChineseLanguage()) {
			return new Select().from(ChatUsers.class)
					.orderBy("nameChi ASC").execute();			
		} else {
			return new Select().from(ChatUsers.class)
					.orderBy("nameEng ASC").execute();
		}
		
	}

	/**
	 * Upserts by userID. userID, nameEng and isAdmin are required. The nameChi, nameSChi and
	 * userPic fields become "" when they are JSON null.
	 */
	public static ChatUsers createOrUpdateUser(JsonObject object) {
		ChatUsers user = new Select().from(ChatUsers.class)
				.where("userID = ?", object.get("userID").getAsInt()).executeSingle();
		if (user == null) {
			user = new ChatUsers();
		}
		user.userID = object.get("userID").getAsInt();
		user.nameEng = object.get("nameEng").getAsString();
		user.nameChi = object.get("nameChi").isJsonNull() ? "" : object.get("nameChi")
				.getAsString();
		user.nameSChi = object.get("nameSChi").isJsonNull() ? "" : object
				.get("nameSChi").getAsString();
		user.userPic = object.get("userPic").isJsonNull() ? "" : object.get("userPic")
				.getAsString();
		// The server sends a number: 1 gives true, and any other value gives false.
		user.isAdmin = object.get("isAdmin").getAsInt() == 1;

		user.save();
		return user;
	}

	/**
	 * An empty array leaves every stored ID in deleteIDs, so all users are deleted. Example:
	 * stored {5,6} and incoming {6,7} delete 5 and upsert 6 and 7.
	 */
	public static void handleJSONArray(JsonArray array) {

		// Remember to delete the ones do not exist anymore
		List<ChatUsers> oldUsers = getAllUsers();
		List<Integer> oldIDs = new ArrayList<Integer>();
		List<Integer> newIDs = new ArrayList<Integer>();
		List<Integer> deleteIDs = new ArrayList<Integer>();
		List<Integer> addedIDs = new ArrayList<Integer>();

		// Compile old list
		for (ChatUsers user : oldUsers) {
			oldIDs.add(user.userID);
			deleteIDs.add(user.userID);
		}

		// Compile the new load
		for (int i = 0; i < array.size(); i++) {
			// Reads IDs before the transaction starts. An element without an integer userID throws
			// to the caller before anything changes.
			int userID = array.get(i).getAsJsonObject().get("userID").getAsInt();
			newIDs.add(userID);
			addedIDs.add(userID);
		}

		// Find removed and added items; an empty load removes all
		if (array.size() > 0) {
			deleteIDs.removeAll(newIDs);
			addedIDs.removeAll(oldIDs);
		} else {
			addedIDs.clear();
		}

		// Save changes to database
		ActiveAndroid.beginTransaction();
		// Any exception skips setTransactionSuccessful, so the deletes and upserts roll back
		// together. The error is only printed.
		try {
			// First delete users that no longer exist
			Log.v("SchooLinkLog", "Removed ChatUserIDs: " + deleteIDs.size());
			if (deleteIDs.size() > 0) {
				String ids = TextUtils.join(",", deleteIDs);
				Log.v("SchooLinkLog", "Removed ChatUserIDs: " + ids);
				new Delete().from(ChatUsers.class)
						.where("userID IN (" + ids + ")").execute();
			}

			// addedIDs feeds only this log line; every element is saved in the loop below, whether
			// new or not.
			Log.v("SchooLinkLog", "Added ChatUserIDs: " + addedIDs.size());
			// Save each user
			for (int i = 0; i < array.size(); i++) {
				createOrUpdateUser(array.get(i).getAsJsonObject());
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
}
