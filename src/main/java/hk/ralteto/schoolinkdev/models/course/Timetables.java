/*
 * Stores the semester's timetables, each covering a date range, and saves the nested days and
 * periods under them. CourseSemesters.handleJson passes it the timetables array inside its import
 * transaction. findTimetables picks the timetable whose date range contains a given date, and
 * CourseSchedules.findSchedule takes that object to look up a slot.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

@Table(name = "Timetables")
public class Timetables extends Model {
    @Column(name = "timetableID", unique = true)
    public int timetableID;

    @Column(name = "customerID")
    public int customerID;

    @Column(name = "semesterID")
    public int semesterID;

    @Column(name = "timetableName")
    public String timetableName;

    /**
     * Dates are stored as text. findTimetables compares them as strings in SQL, so these columns
     * and the query date must share one sortable form, such as yyyy-MM-dd.
     */
    @Column(name = "startDate")
    public String startDate;

    @Column(name = "endDate")
    public String endDate;

    @Column(name = "startTime")
    public String startTime;

    @Column(name = "endTime")
    public String endTime;

    /**
     * Stored as the raw integer, unlike the boolean isEnabled columns in other models.
     * findTimetables does not filter on it.
     */
    @Column(name = "enabled")
    public int enabled;

    @Column(name = "remarks")
    public String remarks;

    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    public static void handleJson(JsonArray jsonArray) {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsObj = jsonArray.get(i).getAsJsonObject();
            Timetables timetable = new Timetables();
            timetable.timetableID = jsObj.get("timetableID").getAsInt();
            timetable.customerID = jsObj.get("customerID").getAsInt();
            timetable.semesterID = jsObj.get("semesterID").getAsInt();
            timetable.timetableName = jsObj.get("timetableName").getAsString();
            timetable.startDate = jsObj.get("startDate").getAsString();
            timetable.endDate = jsObj.get("endDate").getAsString();
            timetable.startTime = jsObj.get("startTime").getAsString();
            timetable.endTime = jsObj.get("endTime").getAsString();
            timetable.enabled = jsObj.get("enabled").getAsInt();
            timetable.remarks = APIHelper.getString(jsObj.get("remarks"));
            timetable.lastUpdateTime = jsObj.get("lastUpdateTime").getAsString();
            timetable.save();

            // Each timetable element must carry a timetableDays array. Its days are saved right
            // after their parent timetable.
            TimetableDays.handleJson(jsObj.get("timetableDays").getAsJsonArray());
        }
    }

    /**
     * BETWEEN includes both ends, so a date equal to startDate or endDate matches. If several
     * ranges contain the date, only the first row returned is used. If none contains it, the
     * result is null.
     */
    public static Timetables findTimetables(String calendarDate) {
        return new Select()
                .from(Timetables.class)
                .where("? BETWEEN startDate AND endDate", calendarDate)
                .executeSingle();
    }

}
