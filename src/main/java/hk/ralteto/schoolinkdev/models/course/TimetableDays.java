/*
 * Stores the days of each timetable along with their periods. Timetables.handleJson calls
 * handleJson with each timetable's day array. For every day, the row is saved and then the day's
 * nested period array goes to TimetablePeriods.handleJson, so days and periods are filled in one
 * pass.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name = "TimetableDays")
public class TimetableDays extends Model {

    /**
     * This column is unique across all timetables, not just within one timetable.
     */
    @Column(name = "dayID", unique = true)
    public int dayID;

    @Column(name = "timetableID")
    public int timetableID;

    @Column(name = "dayName")
    public String dayName;

    @Column(name = "dayKey")
    public String dayKey;

    @Column(name = "sortOrder")
    public int sortOrder;

    @Column(name = "remarks")
    public String remarks;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            TimetableDays timetableDay = new TimetableDays();
            timetableDay.dayID = jsObj.get("dayID").getAsInt();
            timetableDay.timetableID = jsObj.get("timetableID").getAsInt();
            timetableDay.dayName = jsObj.get("dayName").getAsString();
            timetableDay.dayKey = jsObj.get("dayKey").getAsString();
            timetableDay.sortOrder = jsObj.get("sortOrder").getAsInt();
            timetableDay.remarks = APIHelper.getString(jsObj.get("remarks"));
            timetableDay.lastUpdateTime = jsObj.get("lastUpdateTime").getAsString();
            timetableDay.save();

            // Every day element needs a timetablePeriods array, even an empty one. Without it this
            // call throws and the outer semester import rolls back.
            TimetablePeriods.handleJson(jsObj.get("timetablePeriods").getAsJsonArray());
        }
    }

    /**
     * Filters on both IDs. Because dayID is already unique, the timetableID check only rejects a
     * day that belongs to another timetable. Returns null when nothing matches.
     */
    public static TimetableDays findTimetableDays(int timetableID, int dayID) {
        return new Select()
                .from(TimetableDays.class)
                .where("timetableID = ? AND dayID = ?", timetableID, dayID)
                .executeSingle()
                ;
    }

}
