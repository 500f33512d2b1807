/*
 * Records in the ActiveAndroid table MessageMarked which message of which message type a user has
 * marked, and queries those records. The multi-user query turns a comma-separated ID string into
 * bound SQL parameters using splitIDs and placeholders.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "MessageMarked")
public class MessageMarked extends Model {

    @Column(name = "messageID")
    public int messageID;

    @Column(name = "messageTypeID")
    public int messageTypeID;

    @Column(name = "userID")
    public int userID;

    public MessageMarked() {
    }

    /**
     * Inserts a new row on every call, with no check for an existing mark, so marking twice gives
     * two rows. Returns the row id from Model.save.
     */
    public static Long saveMarked(int messageID, int messageTypeID, int userID) {
        MessageMarked marked = new MessageMarked();
        marked.messageID = messageID;
        marked.messageTypeID = messageTypeID;
        marked.userID = userID;

        return marked.save();
    }

    public static List<MessageMarked> getAllMessageMarked(int messageTypeID, int userID) {
        return new Select().from(MessageMarked.class)
                .where("userID = ? AND messageTypeID = ?", userID, messageTypeID)
                .execute();
    }

    /**
     * Example: userID "3, 5" becomes ["3","5"], the clause becomes "userID IN (?,?) AND
     * messageTypeID = ?", and args become ["3","5",typeID]. The user IDs come first in args to
     * match the order of the placeholders.
     */
    public static List<MessageMarked> getAllListDisplayMessageMared(int messageTypeID, String userID) {
        String[] userIDs = splitIDs(userID);
        Object[] args = new Object[userIDs.length + 1];
        System.arraycopy(userIDs, 0, args, 0, userIDs.length);
        args[userIDs.length] = messageTypeID;
        return new Select().from(MessageMarked.class)
                .where("userID IN (" + placeholders(userIDs.length) + ") AND messageTypeID = ?", args)
                .execute();
    }

    /**
     * Splits on commas and trims each part. Null gives an empty array, but "" gives one empty
     * element.
     */
    private static String[] splitIDs(String ids) {
        if (ids == null) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Example: count 3 gives "?,?,?"; count 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * Not filtered by message type, so marks of every type for this message and user come back.
     */
    public static List<MessageMarked> getMessageMarked(int messageID, int userID) {
        return new Select().from(MessageMarked.class)
                .where("messageID = ? AND userID = ?", messageID,userID)
                .execute();
    }


}
