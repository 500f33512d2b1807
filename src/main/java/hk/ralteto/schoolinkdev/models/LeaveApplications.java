/*
 * Caches leave applications from the API in the local LeaveApplications table and answers list,
 * count and duration queries from it. handleJsonArray replaces the whole table inside one
 * transaction and calls handleJsonObject for each element, which maps the JSON fields onto a new
 * row and saves it. The query methods treat a null or empty readTime as unread, and isRead applies
 * the same test to a single row. getLeaveDuration turns the stored date and time strings into a
 * day count formatted with one decimal place.
 */
package hk.ralteto.schoolinkdev.models;

import android.annotation.SuppressLint;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@Table(name = "LeaveApplications")
public class LeaveApplications extends Model {
    @Column(name = "applicationID", unique = true) public int applicationID;

    @Column(name = "leaveUserID", notNull = true) public int leaveUserID;
    @Column(name = "leaveType", notNull = true) public String leaveType;

    /**
     * Dates and times are kept as strings. getLeaveDuration joins a date, a space and a time and
     * parses the result with yyyy-MM-dd HH:mm, so the stored values must fit that pattern.
     */
    @Column(name = "startDate", notNull = true)  public String startDate;
    @Column(name = "startTime", notNull = true) public String startTime;
    @Column(name = "endDate", notNull = true) public String endDate;
    @Column(name = "endTime", notNull = true) public String endTime;

    @Column(name = "leaveReason") public String leaveReason;
    @Column(name = "attachmentFile") public String attachmentFile;

    @Column(name = "lastUpdateTime") public String lastUpdateTime;
    @Column(name = "readUserID") public int readUserID;
    @Column(name = "readTime") public String readTime;

    @Column(name = "leaveUserName", notNull = false)  public String leaveUserName;
    @Column(name = "leaveUserGroup", notNull = false)  public String leaveUserGroup;

    public final static String PERSONAL_LEAVE = "personal-leave";
    public final static String SICK_LEAVE = "sick-leave";

    public static LeaveApplications findApplication(int applicationID){
        return new Select().from(LeaveApplications.class)
                .where("applicationID = ?", applicationID)
                .executeSingle();
    }

    public static List<LeaveApplications> getAllApplications(){
        return new  Select().from(LeaveApplications.class)
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    /**
     * A row is read only when readTime is present and non-empty, and getUnreadApplications selects
     * exactly the opposite, so the two lists together split the table. Both sort on the
     * lastUpdateTime string, so the order is lexical.
     */
    public static List<LeaveApplications> getReadApplications(){
        return new Select().from(LeaveApplications.class)
                .where("readTime IS NOT NULL AND readTime <> ''")
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    public static List<LeaveApplications> getUnreadApplications() {
        return new Select().from(LeaveApplications.class)
                .where("readTime IS NULL OR readTime = ''")
                .orderBy("lastUpdateTime DESC")
                .execute();
    }

    /**
     * Counts by loading the full list and taking its size, so each call reads every matching row.
     */
    public static int countReadApplications(){
        return getReadApplications().size();
    }
    public static int countUnreadApplications(){
        return getUnreadApplications().size();
    }

    /**
     * Always builds and saves a new row without looking up an existing applicationID. It therefore
     * relies on handleJsonArray having emptied the table first to keep that column unique.
     */
    public static LeaveApplications handleJsonObject(JsonObject applicationObject){
        LeaveApplications application = new LeaveApplications();
        application.applicationID = APIHelper.getInt(applicationObject.get("applicationID"));
        application.leaveUserID = APIHelper.getInt(applicationObject.get("leaveUserID"));
        application.leaveType = APIHelper.getString(applicationObject.get("leaveType"));
        application.startDate = APIHelper.getString(applicationObject.get("startDate"));
        application.startTime = APIHelper.getString(applicationObject.get("startTime"));
        application.endDate = APIHelper.getString(applicationObject.get("endDate"));
        application.endTime = APIHelper.getString(applicationObject.get("endTime"));
        application.leaveReason = APIHelper.getString(applicationObject.get("leaveReason"));
        application.attachmentFile = APIHelper.getString(applicationObject.get("attachmentFile"));
        application.lastUpdateTime = APIHelper.getString(applicationObject.get("lastUpdateTime"));
        application.readUserID = APIHelper.getInt(applicationObject.get("readUserID"));
        application.readTime = APIHelper.getString(applicationObject.get("readTime"));
        application.leaveUserName = APIHelper.getString(applicationObject.get("leaveUserName"));
        application.leaveUserGroup = APIHelper.getString(applicationObject.get("leaveUserGroup"));

        application.save();
        return application;
    }

    public static void handleJsonArray(JsonArray applicationArray){
        // The delete and the re-inserts share one transaction. If any element fails,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so the previous rows
        // survive instead of leaving an empty or half-filled table.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(LeaveApplications.class).execute();

            for (int i = 0; i < applicationArray.size(); i++){
                // Each element must be a JSON object; getAsJsonObject throws otherwise, which
                // aborts and rolls back the whole refresh.
                handleJsonObject(applicationArray.get(i).getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public boolean isRead(){
        return (readTime != null && !readTime.equals(""));
    }

    @SuppressLint({"DefaultLocale", "SimpleDateFormat"})
    public String getLeaveDuration(){
        // An empty endDate short-circuits to one day without parsing anything.
        if (!endDate.isEmpty()){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try
            {
                Date d1 = sdf.parse(startDate + " " + startTime);
                Date d2 = sdf.parse(endDate + " " + endTime);
                // These locals shadow the startTime and endTime fields. That is why the code below
                // uses this.startTime, and why the field strings are in scope again after the try
                // block.
                long startTime = d1.getTime();
                long endTime = d2.getTime();

                if (startTime != endTime){
                    // Whole days between the dates, plus the hours between the times counted in
                    // 8-hour days, so the nights between are not counted
                    long sameTimeOnEndDate = sdf.parse(endDate + " " + this.startTime).getTime();
                    // Worked example: the leave starts at 09:00 on one day and ends at 13:00 two
                    // days later. sameTimeOnEndDate is 09:00 on the end day, 48 hours after the
                    // start, which rounds to 2 days. The remaining 4 hours divided by 8 give 0.5,
                    // so the result is "2.5". Rounding also absorbs an hour gained or lost to a
                    // clock change.
                    float hours = Math.round((sameTimeOnEndDate - startTime) / (1000 * 60 * 60 * 24f))
                            + (float) (endTime - sameTimeOnEndDate) / (1000 * 60 * 60 * 8);
                    return String.format("%.1f", hours);
                }

            } catch (ParseException e){
                e.printStackTrace();
            }

            // Reached when both instants are equal or a parse failed. Here startTime and endTime
            // are the field strings again, so identical time strings give "0" and anything else
            // gives "0.5".
            if (startTime.equals(endTime)) {
                return "0";
            } else {
                return "0.5";
            }
        } else {
            return "1";
        }
    }

}
