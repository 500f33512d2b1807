/*
 * Keeps a local SQLite copy of contact records through ActiveAndroid. handleJsonArray replaces the
 * whole table from a JSON array, building and saving one row per element through handleJsonObject.
 * The static queries read the rows back, ordered by lastUpdateTime descending. A record counts as
 * read when readTime is neither null nor empty. readQuery, unReadQuery and isRead all use that
 * test, so each row falls in exactly one of the read and unread lists.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.util.List;

@Table(name = "ContactRecords")
public class ContactRecords extends Model {
    @Column(name = "recordID", unique = true)
    public int recordID;
    @Column(name = "submitUserID", notNull = true)
    public int submitUserID;
    @Column(name = "submitUser", notNull = false)
    public String submitUser;
    @Column(name = "relatedUserID", notNull = false)
    public int relatedUserID;
    @Column(name = "relatedUser", notNull = false)
    public String relatedUser;
    @Column(name = "content")
    public String content;
    @Column(name = "attachmentFile")
    public String attachmentFile;
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;
    @Column(name = "readUserID")
    public int readUserID;
    @Column(name = "readTime")
    public String readTime;

    /**
     * Looks up by the record's own recordID column, not ActiveAndroid's row id, and returns null
     * when no row matches.
     */
    public static ContactRecords findRecord(int recordID) {
        return new Select().from(ContactRecords.class).where("recordID = ?", recordID).executeSingle();
    }

    public static From allQuery() {
        // lastUpdateTime is a text column, so DESC sorts by string comparison; that gives newest
        // first only when the stored format sorts that way.
        return new Select().from(ContactRecords.class).orderBy("lastUpdateTime DESC");
    }

    public static From readQuery() {
        return new Select().from(ContactRecords.class).where("readTime IS NOT NULL AND readTime <> ''")
                .orderBy("lastUpdateTime DESC");
    }

    public static From unReadQuery() {
        // Complement of readQuery: both a NULL and an empty readTime mean unread, so the read
        // count plus the unread count equals the total number of rows.
        return new Select().from(ContactRecords.class).where("readTime IS NULL OR readTime = ''")
                .orderBy("lastUpdateTime DESC");
    }

    public static List<ContactRecords> getAllRecords() {
        return allQuery().execute();
    }

    public static List<ContactRecords> getReadRecords() {
        return readQuery().execute();
    }

    public static List<ContactRecords> getUnreadRecords() {
        return unReadQuery().execute();
    }

    public static int countReadRecords() {
        // count() runs a COUNT query on the same filter without loading the rows.
        return readQuery().count();
    }

    public static int countUnreadRecords() {
        return unReadQuery().count();
    }

    /**
     * Builds a new row from one JSON object and saves it at once, so each call inserts; it does
     * not look for an existing row with the same recordID.
     */
    public static ContactRecords handleJsonObject(JsonObject jsonObj) {
        ContactRecords o = new ContactRecords();
        o.recordID = APIHelper.getInt(jsonObj.get("recordID"));
        o.submitUserID = APIHelper.getInt(jsonObj.get("submitUserID"));
        o.submitUser = APIHelper.getString(jsonObj.get("submitUser"));
        o.relatedUserID = APIHelper.getInt(jsonObj.get("relatedUserID"));
        o.relatedUser = APIHelper.getString(jsonObj.get("relatedUser"));
        o.content = APIHelper.getString(jsonObj.get("content"));
        o.attachmentFile = APIHelper.getString(jsonObj.get("attachmentFile"));
        o.lastUpdateTime = APIHelper.getString(jsonObj.get("lastUpdateTime"));
        o.readUserID = APIHelper.getInt(jsonObj.get("readUserID"));
        o.readTime = APIHelper.getString(jsonObj.get("readTime"));
        o.save();
        return o;
    }

    /**
     * All rows are deleted and the array is re-inserted inside one transaction. If any element
     * fails, for example one that is not a JSON object, the exception is caught and endTransaction
     * runs without setTransactionSuccessful. The delete and any inserts are then rolled back, and
     * the old rows stay.
     */
    public static void handleJsonArray(JsonArray jsonArr) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(ContactRecords.class).execute();// Clear all first
            for (int i = 0; i < jsonArr.size(); i++) {
                handleJsonObject(jsonArr.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Same test as the read and unread queries, done in Java: a null or "" readTime means unread.
     */
    public boolean isRead() {
        return !(readTime == null || readTime.equals(""));
    }
}
