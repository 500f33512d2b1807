/*
 * Keeps the local MessageTypes table in step with the API's list of message types and answers
 * lookups against it. handleJsonArray compares the IDs already stored with the IDs sent, deletes
 * stored types that were dropped, inserts or updates every sent type, and removes Messages rows
 * whose type is no longer present, all inside one transaction. The query methods return only
 * enabled types, ordered by sortOrder and then by ID, and can limit the IDs to a comma-separated
 * list bound as SQL parameters.
 */
package hk.ralteto.schoolinkdev.models.message;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.util.ArrayList;
import java.util.List;

@Table(name = "MessageTypes")
public class MessageTypes extends Model {

    /**
     * Unique, so each API type maps to one row; handleJsonArray looks the row up by this ID to
     * update it in place.
     */
    @Column(name = "messageTypeID", unique = true)
    public int messageTypeID;

    @Column(name = "nameEng")
    public String nameEng;

    @Column(name = "nameChi")
    public String nameChi;

    @Column(name = "nameSChi")
    public String nameSChi;

    @Column(name = "simpleReplyNameEng")
    public String simpleReplyNameEng;

    @Column(name = "simpleReplyNameChi")
    public String simpleReplyNameChi;

    @Column(name = "simpleReplyNameSChi")
    public String simpleReplyNameSChi;

    @Column(name = "categoryIcon")
    public String categoryIcon;

    /**
     * This and the other boolean columns come from API integers, where 1 means true and any other
     * value means false.
     */
    @Column(name = "attachmentField")
    public boolean attachmentField;

    @Column(name = "replyField")
    public boolean replyField;

    @Column(name = "sortOrder")
    public int sortOrder;

    @Column(name = "enabled")
    public boolean enabled;

    @Column(name = "showSenderName")
    public boolean showSenderName;

    @Column(name = "showGroups")
    public boolean showGroups;

    @Column(name = "enablePasswordValidation")
    public boolean enablePasswordValidation;

    public String getName() {
        return LanguageHelper.pickLocalizedText(nameEng, nameChi, nameSChi);
    }

    /**
     * Picks the localized label for the simple-reply action, in the same way getName does.
     */
    public String getSimpleReplyName() {
        return LanguageHelper.pickLocalizedText(simpleReplyNameEng, simpleReplyNameChi, simpleReplyNameSChi);
    }

    /**
     * Example: enabled stored IDs [1,2,3] and API IDs [2,3,4]. Type 1 is deleted, types 2 and 3
     * are updated, type 4 is inserted, and Messages rows whose type is not 2, 3 or 4 are removed.
     */
    public static void handleJsonArray (JsonArray jsonArray) {

        // Only enabled rows come back here, so only enabled stored types can be queued for
        // deletion below.
        List<MessageTypes>  messageTypes = MessageTypes.getAllMessageTypes();

        /**
         * create a array to store  all messageTypeID in db
         */
        List <Integer> messageTypeDb = new ArrayList<Integer>();
        /**
         * create a array to store  all messageTypeID from api
         */
        List <Integer> messageTypeApi = new ArrayList<Integer>();

        /**
         *
         * create a data need  to delete
         * */

        List<Integer> messageTypeIDToDelete = new ArrayList<Integer>();
        /**
         *
         * create a data need  to new
         * */
        List<Integer> messageTypeFromApiToCompare = new ArrayList<Integer>();


        /**
         *
         * get allMessageTypeDb And put in a List
         * */
        for (MessageTypes v : messageTypes)
        {
            // Every stored ID starts out queued for deletion; those the API still sends are taken
            // off the queue below.
            messageTypeDb.add(v.messageTypeID);
            messageTypeIDToDelete.add(v.messageTypeID);
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            // Each array element must have an integer messageTypeID, or the parse throws before
            // the transaction starts.
            int messageTypeID = jsonObject.get("messageTypeID").getAsInt();
            messageTypeApi.add(messageTypeID);
            messageTypeFromApiToCompare.add(messageTypeID);

        }

        // With an empty array the deletion queue stays full, so every enabled stored type is
        // removed.
        if(jsonArray.size()>0){
            //keep only the IDs in db that are no longer sent by the api
            messageTypeIDToDelete.removeAll(messageTypeApi);
            //for new only save
            messageTypeFromApiToCompare.removeAll(messageTypeDb);

        }else{
            messageTypeFromApiToCompare.clear();
        }

        // Start store this information
        ActiveAndroid.beginTransaction();
        // Everything up to setTransactionSuccessful is one SQLite transaction, so a failure at any
        // step rolls back every delete and save made in it.
        try {
            /**
             * With delete
             */


               if(messageTypeIDToDelete.size()>0){
                   // Deletes one type per statement, by ID.
                   for (int i = 0; i < messageTypeIDToDelete.size(); i++) {
                       int oneMessageTypeIDToDelete = messageTypeIDToDelete.get(i);
                       // delete message type
                       new Delete().from(MessageTypes.class).where("messageTypeID = ?",oneMessageTypeIDToDelete).execute();
                   }

               }

            // Collects the IDs actually saved, which decide which Messages rows survive.
            List <Integer> messageTypeIDSave = new ArrayList<Integer>();

            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                // This lookup is not filtered by enabled, so a disabled stored row with the same
                // ID is updated rather than inserted a second time, which keeps the unique column
                // intact.
                MessageTypes message = new Select().from(MessageTypes.class).where("messageTypeID = ?",jsonObject.get("messageTypeID").getAsInt()).executeSingle();


                if(message==null){
                    message = new MessageTypes();
                }

                message.messageTypeID = jsonObject.get("messageTypeID").getAsInt();
                // Every name, icon and flag key is required; a missing key throws, and the catch
                // below then leaves the transaction unmarked.
                message.nameEng = jsonObject.get("nameEng").getAsString();
                message.nameChi = jsonObject.get("nameChi").getAsString();
                message.nameSChi = jsonObject.get("nameSChi").getAsString();
                message.categoryIcon = jsonObject.get("categoryIcon").getAsString();
                message.attachmentField = jsonObject.get("attachmentField").getAsInt() == 1;
                message.replyField = jsonObject.get("replyField").getAsInt() == 1;
                message.sortOrder = jsonObject.get("sortOrder").getAsInt();
                message.enabled = jsonObject.get("enabled").getAsInt() == 1;
                message.showSenderName = jsonObject.get("showSenderName").getAsInt() == 1;
                message.showGroups = jsonObject.get("showGroups").getAsInt() == 1;
                message.enablePasswordValidation = jsonObject.get("enablePasswordValidation").getAsInt() == 1;

                message.simpleReplyNameEng = jsonObject.get("simpleReplyNameEng").getAsString();
                message.simpleReplyNameChi = jsonObject.get("simpleReplyNameChi").getAsString();
                message.simpleReplyNameSChi = jsonObject.get("simpleReplyNameSChi").getAsString();

                // Model.save inserts when the row is new and updates when it came from the query
                // above.
                message.save();

                messageTypeIDSave.add(message.messageTypeID);
            }

            /**
             * Delete those no need
             */
            if (messageTypeIDSave.size()>0) {
                // Example: saved IDs [2,3,4] give "messageTypeID NOT IN (2,3,4)". The values are
                // ints read from the API.
                String joinMessageTypeIDSave = TextUtils.join(",", messageTypeIDSave);
                new Delete().from(Messages.class).where("messageTypeID NOT IN ("+joinMessageTypeIDSave+")").execute();
            } else {
                // With no type saved, every message is removed.
                new Delete().from(Messages.class).execute();
            }

            // Reached only when every step succeeded; otherwise endTransaction rolls back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only printed, so callers are not told the sync failed.
            e.printStackTrace();
        } finally {
            // Always closes the transaction, committing only if it was marked successful.
            ActiveAndroid.endTransaction();
        }

        messageTypeDb.clear();
        messageTypeApi.clear();
        messageTypeIDToDelete.clear();
        messageTypeFromApiToCompare.clear();


    }

    /**
     * Disabled types are left out, and ties in sortOrder are broken by ascending ID.
     */
    public static List<MessageTypes> getAllMessageTypes() {
        return new Select().from(MessageTypes.class).where("enabled = 1").orderBy("sortOrder ASC, messageTypeID ASC").execute();
    }

    /**
     * types.messageTypes is a comma-separated list of IDs. Each ID is bound as its own parameter,
     * for example "1,4" gives "messageTypeID IN (?,?)".
     */
    public static List<MessageTypes> getAllMessageTypesByUserType(AppUserTypes types) {
        String[] ids = splitIDs(types.messageTypes);
        List<MessageTypes> messageTypesByUser  =new Select().from(MessageTypes.class).where("enabled = 1 AND messageTypeID IN (" + placeholders(ids.length) + ")", (Object[]) ids).orderBy("sortOrder ASC, messageTypeID ASC").execute();

        return messageTypesByUser;
    }

    /**
     * Same as getAllMessageTypesByUserType, but takes the ID list as a string directly.
     */
    public static List<MessageTypes> getAllMessageTypesByAllUserType(String catIDs) {
        String[] ids = splitIDs(catIDs);
        List<MessageTypes> messageTypesByUser  =new Select().from(MessageTypes.class).where("enabled = 1 AND messageTypeID IN (" + placeholders(ids.length) + ")", (Object[]) ids).orderBy("sortOrder ASC, messageTypeID ASC").execute();

        return messageTypesByUser;
    }

    /**
     * Null gives zero IDs and so "IN ()". An empty string gives one empty ID.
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
     * Example: count 2 gives "?,?".
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    /**
     * Returns the row whether or not it is enabled, or null when no row has that ID.
     */
    public static MessageTypes findMessageType(int messageTypeID) {
        return new Select().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).executeSingle();
    }

}
