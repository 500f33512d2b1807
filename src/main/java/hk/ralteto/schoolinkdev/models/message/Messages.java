/*
 * Stores school messages as rows of an ActiveAndroid table, one row per message and recipient
 * user, fills those rows from server JSON, and builds the queries the app uses to list, search,
 * count and delete them. A sync batch enters through handleMultipleMessages, which runs in one
 * transaction. For each entry it either upserts rows through handleSingleMessage, keyed by
 * messageID and userID, or deletes every row of that message. The static From builders take a
 * query the caller has already started and add WHERE clauses; several of them splice
 * comma-separated ID lists straight into the SQL text. Instance helpers derive display values such
 * as the sender name, the HTML body, expiry state and reply state from the stored columns.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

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
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Each row is one recipient's copy of a message, so the same messageID repeats once per local user
 * who received it. The row also holds that user's read flag, replies and status.
 */
@Table(name = "Messages")
public class Messages extends Model {
    /**
     * handleMultipleMessages keeps a message only when its status equals STATUS_COMPLETED. Any
     * other status string deletes all of that message's rows.
     */
    public static final String STATUS_COMPLETED = "Completed";
    public static final String STATUS_DELETED = "Deleted";

    /**
     * Values a reply slot type may hold. The hasReplyField checks treat an empty type string as an
     * unused slot.
     */
    public static final String REPLY_MULTIPLE_CHOICE = "multipleChoice";
    public static final String REPLY_FREE_TEXT = "freeText";
    public static final String REPLY_NUMBER = "number";

    /**
     * Together with messageID this identifies a row. findMessage looks a row up by this pair, and
     * handleSingleMessage uses it to decide between update and insert.
     */
    @Column(name = "userID")
    public int userID;
    @Column(name = "messageID")
    public int messageID;
    /**
     * Declared unique, so two rows cannot share a status ID. Inside handleSingleMessage a failing
     * save is caught and printed, and the loop carries on with the next recipient.
     */
    @Column(name = "statusID", unique = true)
    public int statusID;
    @Column(name = "messageTypeID")
    public int messageTypeID;
    @Column(name = "title")
    public String title;
    @Column(name = "body")
    public String body;
    @Column(name = "isImportant")
    public boolean isImportant;
    /**
     * isExpired and getExpiryDateTime parse this string through DateTimeHelper. Null or empty
     * means no deadline, and getExpiryDate treats "0000-00-00 00:00:00" as having no displayable
     * date.
     */
    @Column(name = "expiryDate")
    public String expiryDate;
    /**
     * isActualExpired checks this date when it is set and falls back to expiryDate when it is null
     * or empty.
     */
    @Column(name = "actualExpiryDate")
    public String actualExpiryDate;
    @Column(name = "referenceNumber")
    public String referenceNumber;
    @Column(name = "isSimpleReply")
    public boolean isSimpleReply;
    @Column(name = "shareLink")
    public String shareLink;
    /**
     * Filled from the server's completionTime field, not from a field named sentTime.
     */
    @Column(name = "sentTime")
    public String sentTime;
    @Column(name = "senderNameEng")
    public String senderNameEng;
    @Column(name = "senderNameChi")
    public String senderNameChi;
    @Column(name = "senderNameSChi")
    public String senderNameSChi;
    /**
     * The unread counts and getAllUnreadMessages filter on this column stored as 0.
     */
    @Column(name = "isRead")
    public boolean isRead;

    /**
     * Twenty attachment slots. filePathN pairs with originalFileNameN at the same index, and
     * getAttachment turns an empty slot into "None".
     */
    @Column(name = "filePath1")
    public String filePath1;
    @Column(name = "filePath2")
    public String filePath2;
    @Column(name = "filePath3")
    public String filePath3;
    @Column(name = "filePath4")
    public String filePath4;
    @Column(name = "filePath5")
    public String filePath5;
    @Column(name = "filePath6")
    public String filePath6;
    @Column(name = "filePath7")
    public String filePath7;
    @Column(name = "filePath8")
    public String filePath8;
    @Column(name = "filePath9")
    public String filePath9;
    @Column(name = "filePath10")
    public String filePath10;
    @Column(name = "filePath11")
    public String filePath11;
    @Column(name = "filePath12")
    public String filePath12;
    @Column(name = "filePath13")
    public String filePath13;
    @Column(name = "filePath14")
    public String filePath14;
    @Column(name = "filePath15")
    public String filePath15;
    @Column(name = "filePath16")
    public String filePath16;
    @Column(name = "filePath17")
    public String filePath17;
    @Column(name = "filePath18")
    public String filePath18;
    @Column(name = "filePath19")
    public String filePath19;
    @Column(name = "filePath20")
    public String filePath20;

    /**
     * Reply slot 1: a type, a title, a number range for number replies and up to five choice
     * options. Slots 2 to 5 repeat this layout with the reply2 to reply5 prefixes.
     */
    @Column(name = "replyType")
    public String replyType;
    @Column(name = "replyTitle")
    public String replyTitle;
    @Column(name = "replyNumberStart")
    public int replyNumberStart;
    @Column(name = "replyNumberEnd")
    public int replyNumberEnd;
    @Column(name = "replyOption1")
    public String replyOption1;
    @Column(name = "replyOption2")
    public String replyOption2;
    @Column(name = "replyOption3")
    public String replyOption3;
    @Column(name = "replyOption4")
    public String replyOption4;
    @Column(name = "replyOption5")
    public String replyOption5;

    @Column(name = "reply2Type")
    public String reply2Type;
    @Column(name = "reply2Title")
    public String reply2Title;
    @Column(name = "reply2NumberStart")
    public int reply2NumberStart;
    @Column(name = "reply2NumberEnd")
    public int reply2NumberEnd;
    @Column(name = "reply2Option1")
    public String reply2Option1;
    @Column(name = "reply2Option2")
    public String reply2Option2;
    @Column(name = "reply2Option3")
    public String reply2Option3;
    @Column(name = "reply2Option4")
    public String reply2Option4;
    @Column(name = "reply2Option5")
    public String reply2Option5;

    @Column(name = "reply3Type")
    public String reply3Type;
    @Column(name = "reply3Title")
    public String reply3Title;
    @Column(name = "reply3NumberStart")
    public int reply3NumberStart;
    @Column(name = "reply3NumberEnd")
    public int reply3NumberEnd;
    @Column(name = "reply3Option1")
    public String reply3Option1;
    @Column(name = "reply3Option2")
    public String reply3Option2;
    @Column(name = "reply3Option3")
    public String reply3Option3;
    @Column(name = "reply3Option4")
    public String reply3Option4;
    @Column(name = "reply3Option5")
    public String reply3Option5;

    @Column(name = "reply4Type")
    public String reply4Type;
    @Column(name = "reply4Title")
    public String reply4Title;
    @Column(name = "reply4NumberStart")
    public int reply4NumberStart;
    @Column(name = "reply4NumberEnd")
    public int reply4NumberEnd;
    @Column(name = "reply4Option1")
    public String reply4Option1;
    @Column(name = "reply4Option2")
    public String reply4Option2;
    @Column(name = "reply4Option3")
    public String reply4Option3;
    @Column(name = "reply4Option4")
    public String reply4Option4;
    @Column(name = "reply4Option5")
    public String reply4Option5;

    @Column(name = "reply5Type")
    public String reply5Type;
    @Column(name = "reply5Title")
    public String reply5Title;
    @Column(name = "reply5NumberStart")
    public int reply5NumberStart;
    @Column(name = "reply5NumberEnd")
    public int reply5NumberEnd;
    @Column(name = "reply5Option1")
    public String reply5Option1;
    @Column(name = "reply5Option2")
    public String reply5Option2;
    @Column(name = "reply5Option3")
    public String reply5Option3;
    @Column(name = "reply5Option4")
    public String reply5Option4;
    @Column(name = "reply5Option5")
    public String reply5Option5;


    /**
     * The user's answers to reply slots 1 to 5. They come from the per-recipient status object
     * rather than from the shared message, so each user's row holds its own answers.
     */
    @Column(name = "userReply")
    public String userReply;
    @Column(name = "userReply2")
    public String userReply2;
    @Column(name = "userReply3")
    public String userReply3;
    @Column(name = "userReply4")
    public String userReply4;
    @Column(name = "userReply5")
    public String userReply5;

    /**
     * Copied from the status entry. getLastUpdateTime returns the greatest value stored for a
     * user.
     */
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;
    @Column(name = "originalFileName1")
    public String originalFileName1;
    @Column(name = "originalFileName2")
    public String originalFileName2;
    @Column(name = "originalFileName3")
    public String originalFileName3;
    @Column(name = "originalFileName4")
    public String originalFileName4;
    @Column(name = "originalFileName5")
    public String originalFileName5;
    @Column(name = "originalFileName6")
    public String originalFileName6;
    @Column(name = "originalFileName7")
    public String originalFileName7;
    @Column(name = "originalFileName8")
    public String originalFileName8;
    @Column(name = "originalFileName9")
    public String originalFileName9;
    @Column(name = "originalFileName10")
    public String originalFileName10;
    @Column(name = "originalFileName11")
    public String originalFileName11;
    @Column(name = "originalFileName12")
    public String originalFileName12;
    @Column(name = "originalFileName13")
    public String originalFileName13;
    @Column(name = "originalFileName14")
    public String originalFileName14;
    @Column(name = "originalFileName15")
    public String originalFileName15;
    @Column(name = "originalFileName16")
    public String originalFileName16;
    @Column(name = "originalFileName17")
    public String originalFileName17;
    @Column(name = "originalFileName18")
    public String originalFileName18;
    @Column(name = "originalFileName19")
    public String originalFileName19;
    @Column(name = "originalFileName20")
    public String originalFileName20;

    /**
     * When true, the reply checks read hasQuestions and replyTime instead of the five slot types
     * and userReply fields.
     */
    @Column(name = "isFlexibleReply")
    public boolean isFlexibleReply;

    @Column(name = "isHomework")
    public boolean isHomework;

    @Column(name = "hasQuestions")
    public boolean hasQuestions;

    @Column(name = "modifyBeforeDeadline")
    public boolean modifyBeforeDeadline;

    /**
     * An empty string marks "not replied" in the replied and not-replied queries, which compare
     * against '' with bound parameters.
     */
    @Column(name = "replyTime")
    public String replyTime;

    @Column(name = "sentToGroups")
    public String sentToGroups;

    /**
     * Picks the localized sender name. When the English name is empty, "admin" takes its place as
     * the English candidate, while the two Chinese names are passed unchanged.
     */
    public String getSenderName() {
        return LanguageHelper.pickLocalizedText((LanguageHelper.isNonEmpty(senderNameEng) ? senderNameEng : "admin"), senderNameChi, senderNameSChi);
    }

    public String getHTML() {
        return UIHelpers.getHTML(body);
    }

    /**
     * Sets the flag and writes the whole row at once, so any other unsaved field changes on this
     * object are persisted too.
     */
    public void markAsRead() {
        this.isRead = true;
        save();
    }

    /**
     * Looks up the type row matching messageTypeID. executeSingle gives null when no such type is
     * stored.
     */
    public MessageTypes getMessageType() {
        return new Select().from(MessageTypes.class).where("messageTypeID = ?", this.messageTypeID).executeSingle();
    }

    /**
     * Returns the path itself, or "None" for null or empty. For example, getAttachment("") gives
     * "None".
     */
    public String getAttachment(String filePath) {
        return (filePath != null && !filePath.equals("")) ? filePath : "None";
    }

    /**
     * Because each recipient has its own row, counting rows with this messageID gives the number
     * of local users holding the message, including this one.
     */
    public int countRecipients() {
        return new Select().from(Messages.class).where("messageID = ?", this.messageID).count();
    }

    /**
     * Adds a substring search on title or body. Keyword "trip" binds "%trip%" to both
     * placeholders, and any % or _ inside the keyword also act as LIKE wildcards. A null or empty
     * keyword returns the query unchanged.
     */
    static public From getMessagesFromMessageType(From from, String keyword) {
        if(keyword != null && keyword.length() > 0) {
            return from.where("(title LIKE ? OR body LIKE ?)", "%" + keyword + "%", "%" + keyword + "%");
        } else {
            return from;
        }
    }

    /**
     * Restricts to the messageIDs in set, which is spliced into the SQL and must be a
     * comma-separated ID list. An empty keyword still applies the set filter.
     */
    public static From getMessagesFromMarkedMessage(From from, String set, String keyword) {
        if(keyword != null && keyword.length() > 0) {
            return from.where("messageID IN (" + set + ") AND (title LIKE ? OR body LIKE ?)", "%" + keyword + "%", "%" + keyword + "%");
        } else {
            return from.where("messageID IN (" + set + ")");
        }
    }

    /**
     * Replied means the message accepts replies (hasQuestions or isSimpleReply) and replyTime is
     * not ''. A row whose replyTime is NULL fails both <> '' and = '' in SQL, so it appears in
     * neither the replied nor the not-replied list.
     */
    public static From getMessagesFromRepliedMessage(From from, String keyword) {
        if(keyword != null && keyword.length() > 0) {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?)", "", "%" + keyword + "%", "%" + keyword + "%");
        } else {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ?", "");
        }
    }

    /**
     * Same condition as getMessagesFromRepliedMessage, plus exclusion of the messageIDs in set,
     * which is spliced in as a comma-separated list. The empty string is always the first bound
     * argument, matching the replyTime placeholder.
     */
    public static From getMessagesFromRepliedMessageNotIn(From from, String keyword, String set) {
        if(keyword != null && keyword.length() > 0) {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ?) AND messageID NOT IN (" + set + ")", "", "%" + keyword + "%", "%" + keyword + "%");
        } else {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND messageID NOT IN (" + set + ")", "");
        }
    }

    /**
     * Reply-capable messages whose replyTime equals ''. This is the counterpart of
     * getMessagesFromRepliedMessage, apart from NULL replyTime rows, which neither query returns.
     */
    public static From getMessagesFromNotRepliedMessage(From from, String keyword) {
        if(keyword != null && keyword.length() > 0) {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ? AND (title LIKE ? OR body LIKE ?)", "", "%" + keyword + "%", "%" + keyword + "%");
        } else {
            return from.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ?", "");
        }
    }

    public static void removeNonExistingMessages(AppUser user, AppUserTypes types) {
        // Deletes this user's rows whose messageTypeID is no longer in the user type's
        // messageTypes list. That list is inserted verbatim and must be comma-separated IDs.
        // A user whose type is not stored has no list to compare with, so nothing is removed.
        if (types == null) return;
        new Delete().from(Messages.class).where("userID = ? AND messageTypeID NOT IN (" + types.messageTypes + ")", user.userID).execute();
    }

    /**
     * Returns an unexecuted query so callers can add ordering, limits or further clauses before
     * executing.
     */
    public static From getByUserID(int messageTypeID, int userID) {
        return new Select().from(Messages.class).where("messageTypeID = ? AND userID = ?", messageTypeID, userID);
    }

    /**
     * userIDs is spliced into IN ( ... ) and must be a comma-separated list of integers; only
     * messageTypeID is bound.
     */
    public static From getByUserIDs(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class).where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID);
    }

    /**
     * columns goes straight into the SELECT list, so loaded objects only have the named columns
     * populated and all other fields keep their defaults.
     */
    public static From getByUserIDsAndColumns(int messageTypeID, String userIDs, String columns) {
        return new Select(columns).from(Messages.class).where("messageTypeID = ? AND userID IN ( " + userIDs + " )", messageTypeID);
    }

    /**
     * Returns the number of rows for the pair. Callers test it against zero to learn whether this
     * user already holds the message.
     */
    public static int checkMessageWithUser(int userID, int messageID) {
        return new Select().from(Messages.class).where("userID = ? AND messageID = ?", userID, messageID).count();
    }

    /**
     * Counts unread rows of one type across every stored user.
     */
    public static int countUnreadMessage(int messageTypeID) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ?", messageTypeID).count();
    }

    public static int countUnreadMessage(int messageTypeID, int userID) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID = ?", messageTypeID, userID).count();
    }

    /**
     * Same count limited to the comma-separated userIDs spliced into the IN list. For example,
     * "3,7" counts unread rows of this type for users 3 and 7 together.
     */
    public static int countUnreadMessage(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).count();
    }

    /**
     * Same filter as the matching countUnreadMessage overload, but returns the rows themselves as
     * a raw List.
     */
    public static List getUnreadMessage(int messageTypeID, String userIDs) {
        return new Select().from(Messages.class).where("isRead = 0 AND messageTypeID = ? AND userID IN (" + userIDs + ")", messageTypeID).execute();
    }

    /**
     * Counts only message types listed in the user's type. That messageTypes string is spliced
     * into IN ( ... ), so it must be a comma-separated ID list.
     */
    public static int countAllUnreadMessage(AppUser user) {
        return new Select().from(Messages.class).where("isRead = 0 AND userID = ? AND messageTypeID IN (" + user.getUserType().messageTypes + ")", user.userID).count();
    }

    /**
     * Both lists are spliced into the SQL and nothing is bound. An unread row counts only if its
     * user and its type are both in the given lists.
     */
    public static int countAllUnreadMessageForParent(String messageTypeIDs, String userIDs) {
        return new Select().from(Messages.class).where("isRead = 0 AND userID IN (" + userIDs + ") AND messageTypeID IN (" + messageTypeIDs + ")").count();
    }

    /**
     * Sums per-user unread counts, skipping users whose tab is hidden. For example, visible users
     * with 3 and 4 unread and a hidden user with 5 give 7.
     */
    public static int countAllUnreadMessages() {
        int unreadCount = 0;
        for(AppUser user : AppUser.getAllUsers()) {
            if(!user.hideUserTab()) {
                unreadCount += countAllUnreadMessage(user);
            }
        }
        return unreadCount;
    }

    /**
     * Unread rows of every user and type, ordered by statusID with the highest first.
     */
    public static List<Messages> getAllUnreadMessages() {
        return new Select().from(Messages.class).where("isRead = 0").orderBy("statusID DESC").execute();
    }

    /**
     * handleSingleMessage calls this before writing, so a re-sent message updates the existing row
     * instead of adding a second one.
     */
    public static Messages findMessage(int messageID, int userID) {
        return new Select().from(Messages.class).where("messageID = ? AND userID = ?", messageID, userID).executeSingle();
    }

    public static List<Messages> findMessageByUserIDs(int messageID, String userIDs) {
        return new Select().from(Messages.class).where("messageID = ? AND userID IN (" + userIDs + ")", messageID).execute();
    }

    public static void removeAllUserMessages(String userIDs) {
        // One placeholder per ID in the comma-separated list, e.g. "2,5" gives "userID IN (?,?)".
        String[] ids = userIDs.split(",");
        // The cast makes the String array spread across the varargs parameters, one value per
        // placeholder, instead of being passed as one argument.
        new Delete().from(Messages.class).where("userID IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", (Object[]) ids).execute();
    }

    /**
     * Sorts the stored strings in descending order, which matches time order only while every
     * value uses the same fixed-width layout as the fallback. A user with no rows gets "2010-01-01
     * 00:00:00".
     */
    public static String getLastUpdateTime(int userID) {
        Messages message = new Select().from(Messages.class).where("userID = ?", userID).orderBy("lastUpdateTime DESC").executeSingle();
        return message != null ? message.lastUpdateTime : "2010-01-01 00:00:00";
    }

    /**
     * For flexible replies, returns hasQuestions. Otherwise returns true when at least one of the
     * five slot types is non-empty; for example, only reply3Type set to "number" gives true.
     */
    public boolean hasReplyFields() {
        return this.isFlexibleReply ? this.hasQuestions : !(this.replyType.equals("") && this.reply2Type.equals("") && this.reply3Type.equals("") && this.reply4Type.equals("") && this.reply5Type.equals(""));
    }

    /**
     * Each hasReplyFieldN tests only whether slot N's type string is non-empty, and reads the
     * field without a null check.
     */
    public boolean hasReplyField1() {
        return !this.replyType.equals("");
    }

    public boolean hasReplyField2() {
        return !this.reply2Type.equals("");
    }

    public boolean hasReplyField3() {
        return !this.reply3Type.equals("");
    }

    public boolean hasReplyField4() {
        return !this.reply4Type.equals("");
    }

    public boolean hasReplyField5() {
        return !this.reply5Type.equals("");
    }

    /**
     * Flexible messages count as answered once replyTime is non-empty. Otherwise at least one of
     * the five userReply fields must be non-empty.
     */
    public boolean hasUserReplies() {
        return this.isFlexibleReply ? (this.replyTime != null && !this.replyTime.isEmpty()) : (!this.userReply.equals("") || !this.userReply2.equals("") || !this.userReply3.equals("") || !this.userReply4.equals("") || !this.userReply5.equals(""));
    }

    /**
     * Looks only at replyTime, so it agrees with the flexible branch of hasUserReplies regardless
     * of the reply mode.
     */
    public boolean hasSimpleReplied() {
        return this.replyTime != null && !this.replyTime.isEmpty();
    }

    /**
     * A null or empty expiryDate never expires. Otherwise the message is expired once the parsed
     * time is not after now, so a deadline equal to the current instant already counts as expired.
     */
    public boolean isExpired() {
        return this.expiryDate != null && !expiryDate.equals("") && !getExpiryDateTime().isAfterNow();
    }

    /**
     * When actualExpiryDate is set it alone decides, by the same not-after-now rule. Otherwise the
     * result of isExpired is used.
     */
    public boolean isActualExpired() {
        return this.actualExpiryDate != null && !actualExpiryDate.equals("") ? !getActualExpired().isAfterNow() : this.isExpired();
    }

    /**
     * Editing needs the modifyBeforeDeadline flag and a deadline that has not passed under
     * isExpired. actualExpiryDate plays no part here.
     */
    public boolean isEditable() {
        return this.modifyBeforeDeadline && !this.isExpired();
    }

    public DateTime getExpiryDateTime() {
        return DateTimeHelper.getFormattedDateTime(this.expiryDate);
    }

    public DateTime getActualExpired() {
        return DateTimeHelper.getFormattedDateTime(this.actualExpiryDate);
    }

    /**
     * A null or empty format gives "" before expiryDate is read. Otherwise expiryDate is formatted
     * by DateTimeHelper.formattedDate, except the "0000-00-00 00:00:00" placeholder, which also
     * gives "".
     */
    public String getExpiryDate(String format) {
        if (format == null || format.isEmpty()) {
            return "";
        }

        if(!this.expiryDate.equals("0000-00-00 00:00:00"))
        {
            return DateTimeHelper.formattedDate(this.expiryDate);
        }
        else
        {
            return "";
        }
    }

    /**
     * An empty sentTime gives "" instead of being passed to the formatter.
     */
    public String getSentTime() {
        return !this.sentTime.isEmpty() ? DateTimeHelper.formattedDate(this.sentTime) : "";
    }

    /**
     * Writes one row per entry in messageStatusJsonArray. The shared fields come from messageJson,
     * while read state, replies, replyTime, statusID and lastUpdateTime come from that user's
     * status entry.
     */
    public static void handleSingleMessage(JsonObject messageJson, JsonArray messageStatusJsonArray, JsonObject senderJson) throws JSONException {
        int messageId = messageJson.get("messageID").getAsInt();
        for(int j = 0; j < messageStatusJsonArray.size(); j ++) {
            JsonObject status = messageStatusJsonArray.get(j).getAsJsonObject();
            int userID = status.get("appUserID").getAsInt();
            int isRead = status.get("read").getAsInt();
            boolean localIsRead = (isRead == 1);
            // These message-level flags are recomputed for every status entry. They do not depend
            // on the entry.
            boolean localIsImportant = (APIHelper.getInt(messageJson.get("important")) == 1);
            boolean localIsSimpleReply = (APIHelper.getInt(messageJson.get("isSimpleReply")) == 1);

            Messages message = Messages.findMessage(messageId, userID);

            // When no row exists for this messageID and userID, a new row is created. Either way,
            // every field below is overwritten, so the row mirrors the latest server data.
            if (message == null) {
                message = new Messages();
            }
            message.userID = userID;
            message.messageID = messageId;
            message.statusID = status.get("statusID").getAsInt();
            message.messageTypeID = messageJson.get("messageTypeID").getAsInt();
            message.title = messageJson.get("title").getAsString();
            message.body = messageJson.get("body").getAsString();
            message.isRead = localIsRead;
            // The server's completionTime becomes the local sentTime shown by getSentTime.
            message.sentTime = APIHelper.asString(messageJson.get("completionTime"));
            message.expiryDate = APIHelper.asString(messageJson.get("expiryDate"));
            message.actualExpiryDate = APIHelper.asString(messageJson.get("actualExpiryDate"));
            message.isImportant = localIsImportant;
            message.referenceNumber = APIHelper.asString(messageJson.get("referenceNumber"));
            message.isSimpleReply = localIsSimpleReply;

            message.filePath1 = APIHelper.asString(messageJson.get("filePath1"));
            message.filePath2 = APIHelper.asString(messageJson.get("filePath2"));
            message.filePath3 = APIHelper.asString(messageJson.get("filePath3"));
            message.filePath4 = APIHelper.asString(messageJson.get("filePath4"));
            message.filePath5 = APIHelper.asString(messageJson.get("filePath5"));
            message.filePath6 = APIHelper.asString(messageJson.get("filePath6"));
            message.filePath7 = APIHelper.asString(messageJson.get("filePath7"));
            message.filePath8 = APIHelper.asString(messageJson.get("filePath8"));
            message.filePath9 = APIHelper.asString(messageJson.get("filePath9"));
            message.filePath10 = APIHelper.asString(messageJson.get("filePath10"));
            message.filePath11 = APIHelper.asString(messageJson.get("filePath11"));
            message.filePath12 = APIHelper.asString(messageJson.get("filePath12"));
            message.filePath13 = APIHelper.asString(messageJson.get("filePath13"));
            message.filePath14 = APIHelper.asString(messageJson.get("filePath14"));
            message.filePath15 = APIHelper.asString(messageJson.get("filePath15"));
            message.filePath16 = APIHelper.asString(messageJson.get("filePath16"));
            message.filePath17 = APIHelper.asString(messageJson.get("filePath17"));
            message.filePath18 = APIHelper.asString(messageJson.get("filePath18"));
            message.filePath19 = APIHelper.asString(messageJson.get("filePath19"));
            message.filePath20 = APIHelper.asString(messageJson.get("filePath20"));

            message.originalFileName1 = APIHelper.asString(messageJson.get("originalFileName1"));
            message.originalFileName2 = APIHelper.asString(messageJson.get("originalFileName2"));
            message.originalFileName3 = APIHelper.asString(messageJson.get("originalFileName3"));
            message.originalFileName4 = APIHelper.asString(messageJson.get("originalFileName4"));
            message.originalFileName5 = APIHelper.asString(messageJson.get("originalFileName5"));
            message.originalFileName6 = APIHelper.asString(messageJson.get("originalFileName6"));
            message.originalFileName7 = APIHelper.asString(messageJson.get("originalFileName7"));
            message.originalFileName8 = APIHelper.asString(messageJson.get("originalFileName8"));
            message.originalFileName9 = APIHelper.asString(messageJson.get("originalFileName9"));
            message.originalFileName10 = APIHelper.asString(messageJson.get("originalFileName10"));
            message.originalFileName11 = APIHelper.asString(messageJson.get("originalFileName11"));
            message.originalFileName12 = APIHelper.asString(messageJson.get("originalFileName12"));
            message.originalFileName13 = APIHelper.asString(messageJson.get("originalFileName13"));
            message.originalFileName14 = APIHelper.asString(messageJson.get("originalFileName14"));
            message.originalFileName15 = APIHelper.asString(messageJson.get("originalFileName15"));
            message.originalFileName16 = APIHelper.asString(messageJson.get("originalFileName16"));
            message.originalFileName17 = APIHelper.asString(messageJson.get("originalFileName17"));
            message.originalFileName18 = APIHelper.asString(messageJson.get("originalFileName18"));
            message.originalFileName19 = APIHelper.asString(messageJson.get("originalFileName19"));
            message.originalFileName20 = APIHelper.asString(messageJson.get("originalFileName20"));


            message.replyType = APIHelper.asString(messageJson.get("replyType"));
            message.replyTitle = APIHelper.asString(messageJson.get("replyTitle"));
            message.replyNumberStart = APIHelper.getInt(messageJson.get("replyNumberStart"));
            message.replyNumberEnd = APIHelper.getInt(messageJson.get("replyNumberEnd"));

            message.replyOption1 = APIHelper.asString(messageJson.get("replyOption1"));
            message.replyOption2 = APIHelper.asString(messageJson.get("replyOption2"));
            message.replyOption3 = APIHelper.asString(messageJson.get("replyOption3"));
            message.replyOption4 = APIHelper.asString(messageJson.get("replyOption4"));
            message.replyOption5 = APIHelper.asString(messageJson.get("replyOption5"));

            message.reply2Type = APIHelper.asString(messageJson.get("reply2Type"));
            message.reply2Title = APIHelper.asString(messageJson.get("reply2Title"));
            message.reply2NumberStart = APIHelper.getInt(messageJson.get("reply2NumberStart"));
            message.reply2NumberEnd = APIHelper.getInt(messageJson.get("reply2NumberEnd"));

            message.reply2Option1 = APIHelper.asString(messageJson.get("reply2Option1"));
            message.reply2Option2 = APIHelper.asString(messageJson.get("reply2Option2"));
            message.reply2Option3 = APIHelper.asString(messageJson.get("reply2Option3"));
            message.reply2Option4 = APIHelper.asString(messageJson.get("reply2Option4"));
            message.reply2Option5 = APIHelper.asString(messageJson.get("reply2Option5"));

            message.reply3Type = APIHelper.asString(messageJson.get("reply3Type"));
            message.reply3Title = APIHelper.asString(messageJson.get("reply3Title"));
            message.reply3NumberStart = APIHelper.getInt(messageJson.get("reply3NumberStart"));
            message.reply3NumberEnd = APIHelper.getInt(messageJson.get("reply3NumberEnd"));

            message.reply3Option1 = APIHelper.asString(messageJson.get("reply3Option1"));
            message.reply3Option2 = APIHelper.asString(messageJson.get("reply3Option2"));
            message.reply3Option3 = APIHelper.asString(messageJson.get("reply3Option3"));
            message.reply3Option4 = APIHelper.asString(messageJson.get("reply3Option4"));
            message.reply3Option5 = APIHelper.asString(messageJson.get("reply3Option5"));

            message.reply4Type = APIHelper.asString(messageJson.get("reply4Type"));
            message.reply4Title = APIHelper.asString(messageJson.get("reply4Title"));
            message.reply4NumberStart = APIHelper.getInt(messageJson.get("reply4NumberStart"));
            message.reply4NumberEnd = APIHelper.getInt(messageJson.get("reply4NumberEnd"));

            message.reply4Option1 = APIHelper.asString(messageJson.get("reply4Option1"));
            message.reply4Option2 = APIHelper.asString(messageJson.get("reply4Option2"));
            message.reply4Option3 = APIHelper.asString(messageJson.get("reply4Option3"));
            message.reply4Option4 = APIHelper.asString(messageJson.get("reply4Option4"));
            message.reply4Option5 = APIHelper.asString(messageJson.get("reply4Option5"));

            message.reply5Type = APIHelper.asString(messageJson.get("reply5Type"));
            message.reply5Title = APIHelper.asString(messageJson.get("reply5Title"));
            message.reply5NumberStart = APIHelper.getInt(messageJson.get("reply5NumberStart"));
            message.reply5NumberEnd = APIHelper.getInt(messageJson.get("reply5NumberEnd"));

            message.reply5Option1 = APIHelper.asString(messageJson.get("reply5Option1"));
            message.reply5Option2 = APIHelper.asString(messageJson.get("reply5Option2"));
            message.reply5Option3 = APIHelper.asString(messageJson.get("reply5Option3"));
            message.reply5Option4 = APIHelper.asString(messageJson.get("reply5Option4"));
            message.reply5Option5 = APIHelper.asString(messageJson.get("reply5Option5"));

            // Replies come from the status entry, not from messageJson, so each recipient's row
            // keeps its own answers.
            message.userReply = APIHelper.asString(status.get("userReply"));
            message.userReply2 = APIHelper.asString(status.get("userReply2"));
            message.userReply3 = APIHelper.asString(status.get("userReply3"));
            message.userReply4 = APIHelper.asString(status.get("userReply4"));
            message.userReply5 = APIHelper.asString(status.get("userReply5"));
            message.lastUpdateTime = APIHelper.asString(status.get("lastUpdateTime"));

            // Without a sender object, the names are left as they were. An existing row keeps its
            // old names, and a new row keeps null, so getSenderName falls back to "admin".
            if (senderJson != null) {
                message.senderNameEng = APIHelper.asString(senderJson.get("senderNameEng"));
                message.senderNameChi = APIHelper.asString(senderJson.get("senderNameChi"));
                message.senderNameSChi = APIHelper.asString(senderJson.get("senderNameSChi"));
            }

            message.isFlexibleReply = (APIHelper.getInt(messageJson.get("isFlexibleReply")) == 1);

            message.isHomework = (APIHelper.getInt(messageJson.get("isHomework")) == 1);

            message.hasQuestions = (APIHelper.getInt(messageJson.get("hasQuestions")) == 1);

            message.replyTime = APIHelper.asString(status.get("replyTime"));

            message.sentToGroups = APIHelper.asString(messageJson.get("sentToGroups"));

            message.shareLink = APIHelper.asString(messageJson.get("shareLink"));

            message.modifyBeforeDeadline = (APIHelper.getInt(messageJson.get("modifyBeforeDeadline")) == 1);

            // A failing save, for example on the unique statusID, is only printed. The remaining
            // status entries are still written, and the surrounding transaction is not aborted by
            // it.
            try {
                message.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a batch of synced messages. Each array element holds a message object, a
     * messageStatus array and an optional sender object.
     */
    public static void handleMultipleMessages(int sessionUserID, JsonArray messageJsonArray) {
        // One transaction wraps the whole batch, so the inserts, updates and deletes below are
        // committed together.
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < messageJsonArray.size(); i++) {
                JsonObject messageJson = messageJsonArray.get(i).getAsJsonObject();
                JsonObject message = messageJson.getAsJsonObject("message");
                JsonArray messageStatusJsonArray = messageJson.getAsJsonArray("messageStatus");

                JsonObject senderJson = null;
                if(messageJson.has("sender")) {
                    senderJson = messageJson.get("sender").getAsJsonObject();
                }

                // The status is read from the inner message object, not from the outer batch
                // element.
                String status = message.get("status").getAsString();

                if(status.equals(Messages.STATUS_COMPLETED)) {
                    Messages.handleSingleMessage(message, messageStatusJsonArray, senderJson);
                } else {
                    int messageID = message.get("messageID").getAsInt();
                    // Deletes the rows for this messageID belonging to every user, not only the
                    // users listed in this entry's status array.
                    new Delete().from(Messages.class).where("messageID = ?", messageID).execute();
                }
            }
            // Reached only when no exception escaped the loop. An exception, such as a missing
            // JSON key, skips this call, so endTransaction rolls back the whole batch, including
            // rows already saved for earlier entries.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
