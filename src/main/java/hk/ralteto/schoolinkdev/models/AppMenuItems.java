/*
 * Stores the app's menu entries in an ActiveAndroid table keyed by a unique itemID, and decides
 * which entries a given user may see. handleJsonArray syncs the table with a server array in one
 * transaction: it deletes rows whose itemID is missing from the array, then upserts every array
 * element by itemID. getAllMenuItems(CustomerInfo, AppUser) walks the stored rows in sortOrder and
 * filters them through per-type permission checks on the AppUser and flags on the CustomerInfo.
 * The other two queries filter only by menuType, and getMenuTitle picks the title for the current
 * language through LanguageHelper.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;

import java.util.ArrayList;
import java.util.List;

@Table(name = "MenuItems")
public class AppMenuItems extends Model {

    /**
     * Codes stored in menuType; getAllMenuItems chooses its visibility rule from these values.
     */
    public static final int TYPE_MESSAGE_TYPE = 0;
    public static final int TYPE_PAGE = 1;
    public static final int TYPE_PHOTO_ALBUM = 2;
    public static final int TYPE_LEAVE_APPLICATION = 3;
    public static final int TYPE_LEAVE_RECORDS = 4;
    public static final int TYPE_CALENDAR = 5;
    public static final int TYPE_CHAT = 6;
    public static final int TYPE_CONTACT = 7;
    public static final int TYPE_SPE = 8;
    public static final int TYPE_BOOKING = 9;
    public static final int TYPE_PORTFOLIO = 10;
    public static final int TYPE_SCHEDULE = 11;
    public static final int TYPE_EMERGENCY = 12;
    public static final int TYPE_ACTIVITY = 13;
    public static final int TYPE_ACCOUNT_BALANCE = 14;
    public static final int TYPE_STAMP = 15;
    public static final int TYPE_PARENTING = 16;
    public static final int TYPE_ECA = 17;

    /**
     * The sync treats itemID as the key shared between the server and local rows; the unique
     * constraint keeps one row per item.
     */
    @Column(name = "itemID", unique = true)
    public int itemID;

    @Column(name = "menuTitleEng")
    public String menuTitleEng;

    @Column(name = "menuTitleChi")
    public String menuTitleChi;

    @Column(name = "menuTitleSChi")
    public String menuTitleSChi;

    @Column(name = "menuType")
    public int menuType;

    /**
     * For TYPE_MESSAGE_TYPE rows, this ID is matched against the user type's messageTypes list.
     */
    @Column(name = "menuReferenceID")
    public int menuReferenceID;

    @Column(name = "menuIcon")
    public String menuIcon;

    @Column(name = "sortOrder")
    public int sortOrder;

    public String getMenuTitle() {
        return LanguageHelper.pickLocalizedText(menuTitleEng, menuTitleChi, menuTitleSChi);
    }

    /**
     * Example: stored IDs {1,2,3} and server IDs {2,4} give leftItemsID {1,3}, which are deleted;
     * 2 is then updated and 4 inserted. The sortOrder of the initial select does not affect the
     * result.
     */
    public static void handleJsonArray(JsonArray menuItems) {
        //Get current JSON
        List<AppMenuItems> appliedItems = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        ArrayList<Integer> currentItemsID = new ArrayList<>();
        ArrayList<Integer> newItemsID = new ArrayList<>();
        ArrayList<Integer> leftItemsID = new ArrayList<>();
        ArrayList<Integer> addItemsID = new ArrayList<>();

        for(AppMenuItems a : appliedItems) {
            currentItemsID.add(a.itemID);
            leftItemsID.add(a.itemID);
        }
        for(int i=0; i<menuItems.size(); i++) {
            int itemID = menuItems.get(i).getAsJsonObject().get("itemID").getAsInt();
            newItemsID.add(itemID);
            addItemsID.add(itemID);
        }
        // For an empty server array, leftItemsID keeps every current ID, so all local rows are
        // deleted.
        if(menuItems.size() > 0) {
            leftItemsID.removeAll(newItemsID);
            addItemsID.removeAll(currentItemsID);
        } else {//Remove all
            addItemsID.clear();
        }

        //Transaction
        ActiveAndroid.beginTransaction();
        // Deletes and saves share one transaction. Any exception skips setTransactionSuccessful,
        // so endTransaction rolls back everything, including the deletes. The exception is only
        // printed, and the caller is not told.
        try {
            //Remove left items
            if(leftItemsID.size() > 0) {
                for(int i=0; i<leftItemsID.size(); i++) {
                    int itemID = leftItemsID.get(i);
                    new Delete().from(AppMenuItems.class).where("itemID = ?", itemID).execute();
                }
            }
            //Add items
            AppMenuItems updateAppItem;
            for(int i=0; i<menuItems.size(); i++) {//For all items from the server
                JsonObject updateItem = menuItems.get(i).getAsJsonObject();
                int updateItemID = updateItem.get("itemID").getAsInt();

                //Has local instance, get
                updateAppItem = new Select().from(AppMenuItems.class).where("itemID = ?", updateItemID).executeSingle();
                if (updateAppItem == null) { //No local instance, create and update
                    updateAppItem = new AppMenuItems();
                    updateAppItem.itemID = updateItemID;
                }

                //Update
                updateAppItem.menuTitleEng = updateItem.get("menuTitleEng").getAsString();
                updateAppItem.menuTitleChi = APIHelper.getString(updateItem.get("menuTitleChi"));
                updateAppItem.menuTitleSChi = APIHelper.getString(updateItem.get("menuTitleSChi"));
                updateAppItem.menuType = updateItem.get("menuType").getAsInt();
                updateAppItem.menuReferenceID = APIHelper.getInt(updateItem.get("menuReferenceID"));
                updateAppItem.menuIcon = updateItem.get("menuIcon").getAsString();
                updateAppItem.sortOrder = updateItem.get("sortOrder").getAsInt();

                updateAppItem.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

        currentItemsID.clear();
        newItemsID.clear();
        leftItemsID.clear();
        addItemsID.clear();
    }

    /**
     * Rows come back in sortOrder. Each menu type has its own rule, and a row is added only if
     * that rule passes; types without a rule are always included.
     */
    public static List<AppMenuItems> getAllMenuItems(CustomerInfo userComp, AppUser user) {
        List<AppMenuItems> menus = new ArrayList<>();
        List<AppMenuItems> rawMenus = new Select().from(AppMenuItems.class).orderBy("sortOrder ASC").execute();
        for (AppMenuItems item : rawMenus){

            if (item.menuType == AppMenuItems.TYPE_LEAVE_RECORDS){
                if (user.canViewLeaveRecords()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_LEAVE_APPLICATION){
                if (user.canApplyLeave()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_CHAT){
                if (user.canChatMessage()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_MESSAGE_TYPE){
                // Wrapping the comma-separated list in commas makes the test match whole entries
                // only. For example, "3,12" becomes ",3,12,", which contains ",12," but not ",1,".
                String messageTypesPack = "," + user.getUserType().messageTypes + ",";
                if (messageTypesPack.contains("," + item.menuReferenceID + ",")){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_CONTACT){
                // In contact-records mode, either create or view permission shows the item. In
                // user-comments mode it is always shown. Any other module type hides it.
                if (userComp.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_CONTACT_RECORDS) {
                    if (user.canCreateContactRecord()) {
                        menus.add(item);
                    } else if (user.canViewContactRecord()) {
                        menus.add(item);
                    }
                } else if (userComp.contactModuleType == CustomerInfo.CONTACT_MODULE_TYPE_USER_COMMENTS) {
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_SPE){
                if (user.canMarkEvaluation()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_BOOKING){
                if (user.canBookResources()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_PORTFOLIO){
                // Matching uses substrings of the lowercased user type name. Parent and student
                // names are both tested against portfolioShowToStudents, and teacher names against
                // portfolioShowToTeachers. An item that passes still needs canViewPortfolio.
                if ((user.getUserType().name.toLowerCase().contains("parent") && !userComp.portfolioShowToStudents) ||
                        (user.getUserType().name.toLowerCase().contains("student") && !userComp.portfolioShowToStudents) ||
                        (user.getUserType().name.toLowerCase().contains("teacher") && !userComp.portfolioShowToTeachers)){
                    continue;
                }
                if (user.canViewPortfolio()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_SCHEDULE){
                if (user.canTeachCourse()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_EMERGENCY){
                if (user.canSendEmergency()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_ACTIVITY){
                if (user.canEnrollActivity()){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_ACCOUNT_BALANCE){
                if ((user.getUserType().name.toLowerCase().contains("parent") && !userComp.paymentShowToParents) ||
                        (user.getUserType().name.toLowerCase().contains("student") && !userComp.paymentShowToStudents)){
                    continue;
                }
                // After the parent and student flags pass, the item is shown if the user, or any
                // user from AppUser.getRelatedUsers, can make payments.
                boolean hasFundEntryRelated = false;
                List<AppUser> usersRelated = AppUser.getRelatedUsers();
                for (AppUser u : usersRelated){
                    if (u.canMakePayment()){
                        hasFundEntryRelated = true;
                        break;
                    }
                }
                if (user.canMakePayment() || hasFundEntryRelated){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_STAMP){
                // The stamp item appears if the user can take or mark stamps, or if any related
                // user can take stamps.
                boolean canGiveStampRelated = false;
                List<AppUser> usersRelated = AppUser.getRelatedUsers();
                for (AppUser u : usersRelated){
                    if (u.canTakeStamp()){
                        canGiveStampRelated = true;
                        break;
                    }
                }
                if (user.canTakeStamp() || user.canMarkStamp() || canGiveStampRelated){
                    menus.add(item);
                }
            } else if (item.menuType == AppMenuItems.TYPE_PARENTING) {

                if (user.canJoinParenting()) {
                    // If no ParentingSetting exists for the customer, the item is shown. Only an
                    // existing setting with showToParents false hides it, and only from parent
                    // user types.
                    ParentingSetting setting = ParentingSetting.findByCustomer(userComp.customerID);
                    if (user.getUserType().name.toLowerCase().contains("parent") && setting != null && !setting.showToParents) {
                        continue;
                    }
                    menus.add(item);
                }

            } else if (item.menuType == AppMenuItems.TYPE_ECA) {
                if (user.canManageECA()) {
                    menus.add(item);
                }
            } else { //Default: add all other menu types
                // This covers TYPE_PAGE, TYPE_PHOTO_ALBUM, TYPE_CALENDAR and any unlisted code,
                // which are shown without a permission check.
                menus.add(item);
            }

        }
        return menus;
    }

    public static List<AppMenuItems> getAllMenuItemsButLeave() {
        // No permission filtering is applied; only the two leave types are excluded, and the rest
        // are returned in sortOrder.
        List<AppMenuItems> subResult = new Select().from(AppMenuItems.class).where("menuType <> ? AND " +
                "menuType <> ?", AppMenuItems.TYPE_LEAVE_APPLICATION, AppMenuItems.TYPE_LEAVE_RECORDS)
                .orderBy("sortOrder ASC").execute();
        return subResult;
    }

    public static List<AppMenuItems> getAllMenuItems(int menuType) {
        // Returns every row whose menuType differs from the argument, so the given type is the one
        // left out.
        List<AppMenuItems> subResult = new Select().from(AppMenuItems.class).where("menuType <> ?", menuType).orderBy("sortOrder ASC").execute();
        return subResult;
    }
}
