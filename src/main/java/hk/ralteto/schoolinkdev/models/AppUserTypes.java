/*
 * Stores each user type's permission flags and message-type lists in the local AppUserTypes table,
 * keyed by the server's typeID. handleJSONArray upserts one row per JSON object; AppUser reads
 * these rows by typeID to answer its permission checks. Integer flags from the server become
 * booleans, with only the value 1 counting as true. The comma-separated message-type strings are
 * kept as text and split by AppUser when checked.
 */
package hk.ralteto.schoolinkdev.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import org.json.JSONException;

@Table(name = "AppUserTypes")
public class AppUserTypes extends Model {
    /**
     * The server's type id, used by AppUser.userTypeID to find this row. It is not declared
     * unique; handleJSONArray keeps it unique by looking a row up before creating one.
     */
    @Column(name = "typeID")
    public int typeID;

    @Column(name = "name")
    public String name;
    @Column(name = "nameChi")
    public String nameChi;
    @Column(name = "nameSChi")
    public String nameSChi;
    @Column(name = "canReplyMessage")
    public boolean canReplyMessage;
    @Column(name = "canViewStatus")
    public boolean canViewStatus;
    @Column(name = "hideUserTab")
    public boolean hideUserTab;
    @Column(name = "showTypeInUserTab")
    public boolean showTypeInUserTab;
    @Column(name = "canLogout")
    public boolean canLogout;
    @Column(name = "canApplyLeave")
    public boolean canApplyLeave;
    @Column(name = "canViewLeaveRecord")
    public boolean canViewLeaveRecord;
    @Column(name = "canApplyTeacherLeave")
    public boolean canApplyTeacherLeave;
    @Column(name = "canSendMessage")
    public boolean canSendMessage;
    @Column(name = "canTeachCourse")
    public boolean canTeachCourse;
    @Column(name = "canApplyPortfolio")
    public boolean canApplyPortfolio;
    @Column(name = "canViewPortfolio")
    public boolean canViewPortfolio;
    @Column(name = "canManagePortfolio")
    public boolean canManagePortfolio;
    @Column(name = "canTakeCourse")
    public boolean canTakeCourse;
    @Column(name = "canTakeAttendance")
    public boolean canTakeAttendance;
    @Column(name = "canMarkAttendance")
    public boolean canMarkAttendance;
    @Column(name = "canBookResources")
    public boolean canBookResources;
    @Column(name = "isReplyConfirm")
    public boolean isReplyConfirm;
    @Column(name = "canSendEmergency")
    public boolean canSendEmergency;

    @Column(name = "isGuestType")
    public boolean isGuestType;

    /**
     * Comma-separated message type ids. viewMessageTypes and replyMessageTypes take precedence
     * over the canViewStatus and canReplyMessage flags whenever AppUser finds them non-null.
     */
    @Column(name = "messageTypes")
    public String messageTypes;
    @Column(name = "viewMessageTypes")
    public String viewMessageTypes;
    @Column(name = "replyMessageTypes")
    public String replyMessageTypes;

    @Column(name = "canChatMessage")
    public boolean canChatMessage;
    @Column(name = "canEnrollActivity")
    public boolean canEnrollActivity;
    @Column(name = "canMakePayment")
    public boolean canMakePayment;
    @Column(name = "canTakeStamp")
    public boolean canTakeStamp;
    @Column(name = "canMarkStamp")
    public boolean canMarkStamp;
    @Column(name = "canJoinParenting")
    public boolean canJoinParenting;
    @Column(name = "canChangePassword")
    public boolean canChangePassword;
    @Column(name = "canResetPassword")
    public boolean canResetPassword;
    @Column(name = "canCreateContactRecord")
    public boolean canCreateContactRecord;
    @Column(name = "canViewContactRecord")
    public boolean canViewContactRecord;
    @Column(name = "canMarkEvaluation")
    public boolean canMarkEvaluation;
    @Column(name = "canTakeECA")
    public boolean canTakeECA;
    @Column(name = "canManageECA")
    public boolean canManageECA;

    /**
     * The English name is passed with a space in front, so "Teacher" is offered as " Teacher",
     * while the Chinese names are passed unchanged.
     */
    public String getName() {
        return LanguageHelper.pickLocalizedText(" " + this.name, this.nameChi, this.nameSChi);
    }

    /**
     * Upserts each type in array order: an existing row with the same typeID is reused, and every
     * other field is overwritten and saved. Types missing from the array are left in the table,
     * not deleted. The rows are saved one at a time with no transaction, so an exception on one
     * object leaves the earlier ones saved and stops the rest.
     */
    public static void handleJSONArray(Context context, JsonArray array) throws JSONException {
        for (int i = 0; i < array.size(); i++) {
            JsonObject userType = array.get(i).getAsJsonObject();
            AppUserTypes appUserTypes = new Select().from(AppUserTypes.class).where("typeID = ?", userType.get("typeID").getAsInt()).executeSingle();
            // typeID is set only on a new row; an existing row already holds the same value from
            // the lookup.
            if (appUserTypes == null) {
                appUserTypes = new AppUserTypes();
                appUserTypes.typeID = userType.get("typeID").getAsInt();
            }
            // These keys are read directly with get and getAsString or getAsInt, so each must be
            // present and non-null or the loop throws on this object.
            appUserTypes.name = userType.get("name").getAsString();
            appUserTypes.nameChi = userType.get("nameChi").getAsString();
            appUserTypes.nameSChi = userType.get("nameSChi").getAsString();
            appUserTypes.canReplyMessage = (userType.get("canReplyMessage").getAsInt() == 1);
            appUserTypes.canViewStatus = (userType.get("canViewStatus").getAsInt() == 1);
            appUserTypes.hideUserTab = (userType.get("hideUserTab").getAsInt() == 1);
            appUserTypes.showTypeInUserTab = (userType.get("showTypeInUserTab").getAsInt() == 1);
            appUserTypes.canLogout = (userType.get("canLogout").getAsInt() == 1);
            appUserTypes.canApplyLeave = (userType.get("canApplyLeave").getAsInt() == 1);
            appUserTypes.canViewLeaveRecord = (userType.get("canViewLeaveRecord").getAsInt() == 1);
            appUserTypes.canSendMessage = (userType.get("canSendMessage").getAsInt() == 1);
            appUserTypes.canTeachCourse = (userType.get("canTeachCourse").getAsInt() == 1);
            appUserTypes.canApplyPortfolio = (userType.get("canApplyPortfolio").getAsInt() == 1);
            appUserTypes.canViewPortfolio = (userType.get("canViewPortfolio").getAsInt() == 1);
            appUserTypes.canManagePortfolio = (userType.get("canManagePortfolio").getAsInt() == 1);
            appUserTypes.canTakeCourse = (userType.get("canTakeCourse").getAsInt() == 1);
            appUserTypes.canTakeAttendance = (userType.get("canTakeAttendance").getAsInt() == 1);
            appUserTypes.canMarkAttendance = (userType.get("canMarkAttendance").getAsInt() == 1);
            appUserTypes.canBookResources = (userType.get("canBookResources").getAsInt() == 1);
            appUserTypes.canSendEmergency = (userType.get("canSendEmergency").getAsInt() == 1);

            // These flags go through APIHelper.getInt rather than direct reads. The result is
            // still true only when it equals 1.
            appUserTypes.canChatMessage = (APIHelper.getInt(userType.get("canChatMessage")) == 1);
            appUserTypes.canEnrollActivity = (APIHelper.getInt(userType.get("canEnrollActivity")) == 1);
            appUserTypes.canMakePayment = (APIHelper.getInt(userType.get("canMakePayment")) == 1);
            appUserTypes.canTakeStamp = (APIHelper.getInt(userType.get("canTakeStamp")) == 1);
            appUserTypes.canMarkStamp = (APIHelper.getInt(userType.get("canMarkStamp")) == 1);
            appUserTypes.canJoinParenting = (APIHelper.getInt(userType.get("canJoinParenting")) == 1);
            appUserTypes.canChangePassword = (APIHelper.getInt(userType.get("canChangePassword")) == 1);
            appUserTypes.canResetPassword = (APIHelper.getInt(userType.get("canResetPassword")) == 1);
            appUserTypes.canCreateContactRecord = (APIHelper.getInt(userType.get("canCreateContactRecord")) == 1);
            appUserTypes.canViewContactRecord = (APIHelper.getInt(userType.get("canViewContactRecord")) == 1);

            //教師相關
            appUserTypes.canMarkEvaluation = (APIHelper.getInt(userType.get("canMarkEvaluation")) == 1);
            appUserTypes.canTakeECA = (APIHelper.getInt(userType.get("canTakeECA")) == 1);
            appUserTypes.canManageECA = (APIHelper.getInt(userType.get("canManageECA")) == 1);
            appUserTypes.canApplyTeacherLeave = (APIHelper.getInt(userType.get("canApplyTeacherLeave")) == 1);

            // isReplyConfirm and isGuestType are read directly, so like the first block of flags
            // they are required keys.
            appUserTypes.isReplyConfirm = (userType.get("isReplyConfirm").getAsInt() == 1);


            appUserTypes.isGuestType = (userType.get("isGuestType").getAsInt() == 1);

            // Stored as the raw strings from the server. Being read with getAsString, they must be
            // present and non-null.
            appUserTypes.messageTypes = userType.get("messageTypes").getAsString();
            appUserTypes.viewMessageTypes = userType.get("viewMessageTypes").getAsString();
            appUserTypes.replyMessageTypes = userType.get("replyMessageTypes").getAsString();

            appUserTypes.save();
        }
    }
}
