/*
 * Stores the app's signed-in user and related accounts in the local AppUsers table, keyed by the
 * server's userID, with one row marked isDefault. Every permission check loads the user's
 * AppUserTypes row by userTypeID and reads one flag or message-type list from it; it answers false
 * when that type row is missing. createOrUpdateUser is the single path that writes a user from
 * server JSON, and the default-user and batch sync methods build on it. handleJSONArray reconciles
 * the non-default users with a server list inside one database transaction, deleting dropped users
 * and their messages before upserting the rest.
 */
package hk.ralteto.schoolinkdev.models;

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
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

@Table(name = "AppUsers")
public class AppUser extends Model implements Serializable {
    /**
     * The server's user id. It is unique, so createOrUpdateUser looks rows up by it and updates
     * them rather than inserting duplicates.
     */
    @Column(name = "userID", unique = true)
    public int userID;

    @Column(name = "userTypeID")
    public int userTypeID;
    @Column(name = "nameChi")
    public String nameChi;
    @Column(name = "nameSChi")
    public String nameSChi;
    @Column(name = "nameEng")
    public String nameEng;
    @Column(name = "isGuest")
    public boolean isGuest;
    /**
     * Marks the main account. getDefaultUser returns the first row with this set, and
     * getRelatedUsers returns every row without it.
     */
    @Column(name = "isDefault")
    public boolean isDefault;
    @Column(name = "userPic")
    public String userPic;
    @Column(name = "preferredLanguage")
    public String preferredLanguage;
    @Column(name = "apiToken")
    public String apiToken;

    public AppUser() {
        super();
    }

    /**
     * Runs a query on each call and returns null when no type row has this typeID, for example
     * before the user types have been synced. Every permission method below calls it afresh, so a
     * check always reflects the latest stored type.
     */
    public AppUserTypes getUserType() {
        return new Select().from(AppUserTypes.class).where("typeID = ?", this.userTypeID).executeSingle();
    }

    /**
     * When the type has a replyMessageTypes list, that list decides alone and the canReplyMessage
     * flag is ignored. The list is split on commas and compared as exact strings, so "1,3" allows
     * type 3 but not 13, and a token with a space such as " 3" does not match. The boolean flag is
     * used only when the column is null.
     */
    public boolean canReplyMessage(int messageType) {
        boolean canReplyMessage = false;
        AppUserTypes userType = getUserType();
        if (userType != null) {
            if (userType.replyMessageTypes != null) {
                List<String> mTypes = Arrays.asList(userType.replyMessageTypes.split(","));
                canReplyMessage = mTypes.contains(Integer.toString(messageType));
            } else {
                canReplyMessage = userType.canReplyMessage;
            }
        }
        return canReplyMessage;
    }

    /**
     * Same rule as canReplyMessage, using viewMessageTypes and falling back to the canViewStatus
     * flag only when that list is null.
     */
    public boolean canViewStatus(int messageType) {
        boolean canViewStatus = false;
        AppUserTypes userType = getUserType();
        if (userType != null) {
            if (userType.viewMessageTypes != null) {
                List<String> mTypes = Arrays.asList(userType.viewMessageTypes.split(","));
                canViewStatus = mTypes.contains(Integer.toString(messageType));
            } else {
                canViewStatus = userType.canViewStatus;
            }
        }
        return canViewStatus;
    }

    /**
     * Each single-flag check from here down follows the same pattern: it loads the type row and
     * returns its flag, or false when the type is unknown.
     */
    public boolean hideUserTab() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.hideUserTab;
        } else {
            return false;
        }
    }

    public boolean showTypeInUserTab() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.showTypeInUserTab;
        } else {
            return false;
        }
    }

    public boolean canLogout() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canLogout;
        } else {
            return false;
        }
    }

    public boolean canApplyLeave() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canApplyLeave;
        } else {
            return false;
        }
    }

    public boolean canApplyTeacherLeave() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canApplyTeacherLeave;
        } else {
            return false;
        }
    }

    /**
     * Reads the type's canViewLeaveRecord column; the method name is plural but the column name is
     * not.
     */
    public boolean canViewLeaveRecords() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canViewLeaveRecord;
        } else {
            return false;
        }
    }

    public boolean canSendMessage() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canSendMessage;
        } else {
            return false;
        }
    }

    public boolean canTeachCourse() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canTeachCourse;
        } else {
            return false;
        }
    }

    public boolean canTakeAttendance() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canTakeAttendance;
        } else {
            return false;
        }
    }

    public boolean canMarkAttendance() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canMarkAttendance;
        } else {
            return false;
        }
    }

    public boolean isReplyConfirm() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.isReplyConfirm;
        } else {
            return false;
        }
    }

    public boolean canTakeCourse() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canTakeCourse;
        } else {
            return false;
        }
    }

    public boolean canBookResources() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canBookResources;
        } else {
            return false;
        }
    }

    public boolean canApplyPortfolio() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canApplyPortfolio;
        } else {
            return false;
        }
    }

    public boolean canViewPortfolio() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canViewPortfolio;
        } else {
            return false;
        }
    }

    public boolean canManagePortfolio() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canManagePortfolio;
        } else {
            return false;
        }
    }

    public boolean canSendEmergency() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canSendEmergency;
        } else {
            return false;
        }
    }

    public boolean canMarkEvaluation() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canMarkEvaluation;
        } else {
            return false;
        }
    }

    public boolean canManageECA() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canManageECA;
        } else {
            return false;
        }
    }

    public boolean canChatMessage() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canChatMessage;
        } else {
            return false;
        }
    }

    public boolean canEnrollActivity() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canEnrollActivity;
        } else {
            return false;
        }
    }

    public boolean canMakePayment() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canMakePayment;
        } else {
            return false;
        }
    }

    public boolean canMarkStamp() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canMarkStamp;
        } else {
            return false;
        }
    }

    public boolean canTakeStamp() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canTakeStamp;
        } else {
            return false;
        }
    }

    public boolean canJoinParenting() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canJoinParenting;
        } else {
            return false;
        }
    }

    public boolean canChangePassword() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canChangePassword;
        } else {
            return false;
        }
    }

    public boolean canCreateContactRecord() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canCreateContactRecord;
        } else {
            return false;
        }
    }

    public boolean canViewContactRecord() {
        AppUserTypes userType = getUserType();
        if (userType != null) {
            return userType.canViewContactRecord;
        } else {
            return false;
        }
    }

    /**
     * Passes the English, Traditional Chinese and Simplified Chinese names to LanguageHelper to
     * choose the one shown.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(this.nameEng, this.nameChi, this.nameSChi);
    }

    /**
     * Finds the row by userID or creates one, then overwrites every field from the JSON and saves
     * it. userID, userTypeID, nameEng, preferredLanguage and isGuest must be present and non-null,
     * or the call throws before saving. nameChi, nameSChi, userPic and apiToken turn a JSON null
     * into an empty string. isGuest is true only for the integer 1. isDefault comes from the
     * argument, not the JSON, so every call sets or clears the default mark on this row.
     */
    public static AppUser createOrUpdateUser(JsonObject userData, boolean isDefault) {
        AppUser appUser = new Select().from(AppUser.class).where("userID = ?", userData.get("userID").getAsInt()).executeSingle();
        if (appUser == null) {
            appUser = new AppUser();
        }
        appUser.userID = userData.get("userID").getAsInt();
        appUser.userTypeID = userData.get("userTypeID").getAsInt();
        appUser.nameEng = userData.get("nameEng").getAsString();
        appUser.nameChi = userData.get("nameChi").isJsonNull() ? "" : userData.get("nameChi").getAsString();
        appUser.nameSChi = userData.get("nameSChi").isJsonNull() ? "" : userData.get("nameSChi").getAsString();
        appUser.preferredLanguage = userData.get("preferredLanguage").getAsString();
        appUser.isGuest = (userData.get("isGuest").getAsInt() == 1);
        appUser.isDefault = isDefault;
        appUser.userPic = userData.get("userPic").isJsonNull() ? "" : userData.get("userPic").getAsString();
        appUser.apiToken = userData.get("apiToken").isJsonNull() ? "" : userData.get("apiToken").getAsString();
        appUser.save();

        return appUser;
    }

    /**
     * Always stores the user as non-default, so calling it for the current default user clears
     * that user's default mark.
     */
    public static AppUser createUser(JsonObject userData) throws JSONException {
        return createOrUpdateUser(userData, false);
    }

    public static AppUser getDefaultUser() {
        // Returns null when no user is marked default, for example before login.
        return new Select().from(AppUser.class).where("isDefault = ?", 1).executeSingle();
    }

    public static void updateDefaultUser(JsonObject userData) {
        AppUser.createOrUpdateUser(userData, true);
    }

    /**
     * Ordered by the local primary key, which follows insertion order rather than userID.
     */
    public static List<AppUser> getAllUsers() {
        List<AppUser> users = new Select()
                .from(AppUser.class)
                .orderBy("id ASC")
                .execute();
        return users;
    }

    public static List<AppUser> getRelatedUsers() {
        List<AppUser> users = new Select()
                .from(AppUser.class)
                .where("isDefault = ?", 0)
                .orderBy("id ASC")
                .execute();
        return users;
    }

    public static AppUser findUser(int userID) {
        AppUser user = new Select().from(AppUser.class).where("userID = ?", userID).executeSingle();
        return user;
    }

    /**
     * userIDs is placed into the IN clause as given, so it must be a comma-separated list of
     * numeric ids such as "3,8".
     */
    public static List<AppUser> findUsers(String userIDs) {
        List<AppUser> users = new Select().from(AppUser.class).where("userID IN (" + userIDs + ")").execute();
        return users;
    }

    /**
     * Loads the full list of non-default users only to check whether it is empty.
     */
    public static boolean hasRelatedUsers() {
        List<AppUser> users = getRelatedUsers();
        return users.size() > 0;
    }

    /**
     * Reconciles the stored non-default users with the server's list. With stored related ids
     * {5,7} and incoming {7,9}, removeIds becomes {5}, and user 5 and that user's messages are
     * deleted. addIds becomes {9} and is used only for the log count. Then 7 and 9 are upserted.
     * An empty incoming array leaves removeIds holding every stored related id, so all non-default
     * users are deleted.
     */
    public static void handleJSONArray(JsonArray userDatas) {
        List<AppUser> users = getRelatedUsers();
        List<Integer> oldIds = new ArrayList<>();
        List<Integer> newIds = new ArrayList<>();
        List<Integer> removeIds = new ArrayList<>();
        List<Integer> addIds = new ArrayList<>();

        // Only non-default users are loaded, so the default user's id is never in removeIds and is
        // never deleted here.
        for (AppUser user : users) {
            oldIds.add(user.userID);
            removeIds.add(user.userID);
        }

        for (int i = 0; i < userDatas.size(); i++) {
            newIds.add(userDatas.get(i).getAsJsonObject().get("userID").getAsInt());
            addIds.add(userDatas.get(i).getAsJsonObject().get("userID").getAsInt());
        }
        // removeAll compares Integer values by equals, so ids match by number.
        if (userDatas.size() > 0) {
            removeIds.removeAll(newIds);
            addIds.removeAll(oldIds);
        } else {
            addIds.clear();
        }

        // Deleting users, deleting their messages and upserting the incoming users all happen in
        // one transaction, so a failure part-way leaves the stored users unchanged.
        ActiveAndroid.beginTransaction();

        try {
            Log.v("SchooLinkLog", "Removed UserIDs: " + removeIds.size());
            if (removeIds.size() > 0) {
                String removeIdString = TextUtils.join(",", removeIds);
                Log.v("SchooLinkLog", "Removed UserIDs: " + removeIdString);
                new Delete().from(AppUser.class).where("userID IN (" + removeIdString + ")").execute();
                Messages.removeAllUserMessages(removeIdString);
            }
            // Looked up after the deletions. When an incoming entry has the default user's userID,
            // it is upserted with isDefault true so the refresh keeps that user as the default.
            AppUser defaultUser = AppUser.getDefaultUser();

            Log.v("SchooLinkLog", "Added UserIDs: " + addIds.size());
            for (int i = 0; i < userDatas.size(); i++) {
                if (userDatas.get(i).getAsJsonObject().get("userID").getAsInt() == defaultUser.userID) {
                    AppUser.createOrUpdateUser(userDatas.get(i).getAsJsonObject(), true);
                } else {
                    AppUser.createOrUpdateUser(userDatas.get(i).getAsJsonObject(), false);
                }
            }
            // Reached only when every step succeeded. Any exception skips it, is printed and
            // swallowed, and endTransaction then discards the whole batch instead of passing the
            // error to the caller.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        oldIds.clear();
        newIds.clear();
        removeIds.clear();
        addIds.clear();
    }

    @Override
    public String toString() {
        return getName();
    }
}
